/*
 * The signed-out page: the server setting, the sign-in options the server offers, and the e-mail
 * code flow. All values live in PhoneApp and come back through the callbacks.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun LoginPage(
    model: PhoneModel,
    activity: MainActivity,
    state: PhoneState,
    email: String,
    onEmailChange: (String) -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    codeSent: Boolean,
    onCodeSent: (Boolean) -> Unit,
    resendSeconds: Int,
    onResendSeconds: (Int) -> Unit,
    advanced: Boolean,
    onAdvanced: (Boolean) -> Unit,
    providers: Boolean?,
    passkey: Boolean?,
    discoveryFailed: Boolean,
    onRetryDiscovery: () -> Unit,
    endpoint: String,
    onEndpointChange: (String) -> Unit,
    configuredEndpoint: String,
    onConfigureEndpoint: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var endpointError by remember(configuredEndpoint) { mutableStateOf<String?>(null) }
    val requestCode: () -> Unit = { model.action { OtpRequest(model, email, onCodeSent, onCodeChange, onResendSeconds)() } }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PhoneHeading("Sign in", configuredEndpoint)
        // Server answers such as a wrong code arrive as the model's error.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        when {
            providers == null -> Text("Checking sign-in options…")
            discoveryFailed -> {
                Text("Sign-in options could not be loaded from this server.", color = MaterialTheme.colorScheme.error)
                OutlinedButton(onRetryDiscovery, Modifier.testTag("login.retry")) { Text("Retry") }
            }
            // Sign-in is offered only over TLS and only when the server names a method.
            providers == false -> Text("This server offers no secure sign-in. Choose another server.")
        }
        if (providers == true) {
            OutlinedButton({ model.action { OAuth(activity, model.api).start("google") } }, Modifier.fillMaxWidth().testTag("login.google"), enabled = !state.busy) {
                Text("Continue with Google")
            }
            OutlinedButton({ model.action { OAuth(activity, model.api).start("apple") } }, Modifier.fillMaxWidth().testTag("login.apple"), enabled = !state.busy) {
                Text("Continue with Apple")
            }
            OutlinedTextField(
                email,
                onEmailChange,
                Modifier.fillMaxWidth().testTag("login.email"),
                label = { Text("E-mail") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            if (!codeSent) {
                Button(requestCode, Modifier.fillMaxWidth().testTag("login.send"), enabled = !state.busy && email.isNotBlank()) { Text("Send code") }
            } else {
                OutlinedTextField(
                    code,
                    onCodeChange,
                    Modifier.fillMaxWidth().testTag("login.code"),
                    label = { Text("Code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Button({ model.verify(email.trim(), code.trim()) }, Modifier.fillMaxWidth().testTag("login.verify"), enabled = !state.busy && code.isNotBlank()) {
                    Text("Verify")
                }
                // PhoneApp counts resendSeconds down to 0, which enables the button again.
                TextButton(requestCode, Modifier.testTag("login.resend"), enabled = !state.busy && resendSeconds <= 0) {
                    Text(if (resendSeconds > 0) "Resend code (${resendSeconds}s)" else "Resend code")
                }
            }
        }
        TextButton({ onAdvanced(!advanced) }, Modifier.testTag("login.advanced")) { Text(if (advanced) "Hide server" else "Server") }
        if (advanced) {
            OutlinedTextField(
                endpoint,
                { onEndpointChange(it); endpointError = null },
                Modifier.fillMaxWidth().testTag("login.server"),
                label = { Text("Server") },
                singleLine = true,
                isError = endpointError != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            endpointError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button({
                // setBaseUrl refuses anything but https (http too in debug builds); a new server
                // also drops a code sent by the old one.
                try {
                    model.api.setBaseUrl(endpoint.trim())
                    onCodeSent(false)
                    onConfigureEndpoint(model.api.baseUrl)
                } catch (error: IllegalArgumentException) {
                    endpointError = error.message
                }
            }, Modifier.testTag("login.apply"), enabled = !state.busy) { Text("Apply") }
        }
    }
}

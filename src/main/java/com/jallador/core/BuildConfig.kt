package com.jallador.core

/** The core library's build flags: this is the debug build, as com.jallador.phone.BuildConfig. */
object BuildConfig {
    const val DEBUG = true
}

/*
 * Holds shared composable-lambda wrappers, one per field, and hands each out through a getter that
 * simply returns that field. Each wrapper is made once by composableLambdaInstance from three
 * things: a fixed integer key, the tracked flag set to false, and a block taken from an INSTANCE
 * field. The object builds all of its fields together, in declaration order, the first time
 * anything in it is touched, and never reassigns them, so a getter returns the very same wrapper
 * on every call. Content passed through one of these getters therefore keeps the same reference
 * across compositions, and an equality check on that argument sees no change. The wrappers come in
 * two shapes. Function2<Composer, Int, Unit> is used for content with no receiver, and
 * Function3<RowScope, Composer, Int, Unit> for content that runs with a RowScope receiver.
 */
package com.jallador.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The suppression covers every cast below. composableLambdaInstance returns a ComposableLambda,
 * and casting it to Function2 or Function3 with type arguments is unchecked: on the JVM only the
 * interface is verified at run time, while the Composer, Int, RowScope and Unit arguments are
 * erased. If a block's real parameters differed from the declared type, the cast here would not
 * fail; the mismatch would show up only when the wrapper is invoked.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainActivityKt` {
    /**
     * The three arguments are the group key, the tracked flag and the block. When invoked, the
     * wrapper opens a restart group under its key, here 1478763012. Passing false means the
     * wrapper does not record which scopes call it, so replacing its block later would not by
     * itself cause those callers to recompose.
     */
    private val lambda1478763012: Function2<Composer, Int, Unit> = composableLambdaInstance(1478763012,
            false, `ComposableSingletons$MainActivityKt$lambda$1478763012$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Fields are assigned one after another in declaration order during initialization. Because
     * the first getter call is what triggers that initialization, all fields are set before any
     * getter can return.
     */
    private val lambda2053715657: Function2<Composer, Int, Unit> = composableLambdaInstance(2053715657,
            false, `ComposableSingletons$MainActivityKt$lambda$2053715657$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * This is the first field with a RowScope receiver. In Function3 the RowScope comes first, so
     * the block runs as content inside a row and can use row-only modifiers such as weight; the
     * Composer and the Int follow, as in the Function2 shape.
     */
    private val lambda1176980908: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1176980908,
            false, `ComposableSingletons$MainActivityKt$lambda$1176980908$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1591622421: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1591622421,
            false, `ComposableSingletons$MainActivityKt$lambda$1591622421$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * ComposableLambda declares its invoke to return a nullable value. The Unit return type
     * written here is part of the unchecked cast and is not verified at run time.
     */
    private val lambda68347631: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(68347631,
            false, `ComposableSingletons$MainActivityKt$lambda$68347631$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1350235696: Function2<Composer, Int, Unit> = composableLambdaInstance(1350235696,
            false, `ComposableSingletons$MainActivityKt$lambda$1350235696$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * The key here is -901542867, but the field name leaves out the minus sign, so the name alone
     * does not tell you the key. Read the first argument when matching a wrapper to its group key;
     * the same is true of every field built with a negative key.
     */
    private val lambda901542867: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-901542867,
            false, `ComposableSingletons$MainActivityKt$30`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This Function2 wrapper uses a negative key, -1914647886. A negative Int works as a group key
     * just like a positive one.
     */
    private val lambda1914647886: Function2<Composer, Int, Unit> = composableLambdaInstance(-1914647886,
            false, `ComposableSingletons$MainActivityKt$18`.INSTANCE) as Function2<Composer, Int, Unit>

    private val lambda1173136894: Function2<Composer, Int, Unit> = composableLambdaInstance(-1173136894,
            false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    private val lambda2062934572: Function2<Composer, Int, Unit> = composableLambdaInstance(-2062934572,
            false, `ComposableSingletons$MainActivityKt$20`.INSTANCE) as Function2<Composer, Int, Unit>

    private val lambda1422953441: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1422953441,
            false, `ComposableSingletons$MainActivityKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda2049960220: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2049960220,
            false, `ComposableSingletons$MainActivityKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Invoking this wrapper with a RowScope, a Composer and an Int does three things in turn. It
     * starts a restart group keyed -1008311928, runs the block with that receiver and Composer,
     * and then ends the group while registering itself to be invoked again if that scope is
     * invalidated. This lets the content recompose on its own, without its caller.
     */
    private val lambda1008311928: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1008311928,
            false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda572557804: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(572557804,
            false, `ComposableSingletons$MainActivityKt$lambda$572557804$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda348966855: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(348966855,
            false, `ComposableSingletons$MainActivityKt$lambda$348966855$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda592855696: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-592855696,
            false, `ComposableSingletons$MainActivityKt$27`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda218845339: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(218845339,
            false, `ComposableSingletons$MainActivityKt$lambda$218845339$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda31375988: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-31375988,
            false, `ComposableSingletons$MainActivityKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda398964213: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(398964213,
            false, `ComposableSingletons$MainActivityKt$lambda$398964213$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1086900065: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1086900065,
            false, `ComposableSingletons$MainActivityKt$lambda$1086900065$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda205011658: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(205011658,
            false, `ComposableSingletons$MainActivityKt$lambda$205011658$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1543503913: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1543503913,
            false, `ComposableSingletons$MainActivityKt$lambda$1543503913$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda701631584: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-701631584,
            false, `ComposableSingletons$MainActivityKt$28`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1232248729: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1232248729,
            false, `ComposableSingletons$MainActivityKt$lambda$1232248729$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda943667592: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-943667592,
            false, `ComposableSingletons$MainActivityKt$31`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1175383383: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1175383383,
            false, `ComposableSingletons$MainActivityKt$lambda$1175383383$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda141614372: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-141614372,
            false, `ComposableSingletons$MainActivityKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda814923672: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(814923672,
            false, `ComposableSingletons$MainActivityKt$lambda$814923672$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1360992649: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1360992649,
            false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1052031468: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1052031468,
            false, `ComposableSingletons$MainActivityKt$lambda$1052031468$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1649336363: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1649336363,
            false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda469714612: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(469714612,
            false, `ComposableSingletons$MainActivityKt$lambda$469714612$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1706201709: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1706201709,
            false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda412849266: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(412849266,
            false, `ComposableSingletons$MainActivityKt$lambda$412849266$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda508564962: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-508564962,
            false, `ComposableSingletons$MainActivityKt$26`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1877025572: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1877025572,
            false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * A Function2 field sits among Function3 fields. Declaration order only decides which wrapper
     * is built first during initialization; it does not affect the keys or what the getters
     * return.
     */
    private val lambda963510071: Function2<Composer, Int, Unit> = composableLambdaInstance(963510071,
            false, `ComposableSingletons$MainActivityKt$lambda$963510071$1`.INSTANCE) as Function2<Composer, Int, Unit>

    private val lambda1410869048: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1410869048,
            false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda918111494: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(918111494,
            false, `ComposableSingletons$MainActivityKt$lambda$918111494$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Like every Function2 field here, this wrapper, keyed -897714399, has no receiver, so
     * invoking it needs only the Composer and the Int flags.
     */
    private val lambda897714399: Function2<Composer, Int, Unit> = composableLambdaInstance(-897714399,
            false, `ComposableSingletons$MainActivityKt$29`.INSTANCE) as Function2<Composer, Int, Unit>

    private val lambda1256932705: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1256932705,
            false, `ComposableSingletons$MainActivityKt$lambda$1256932705$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda2090996705: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2090996705,
            false, `ComposableSingletons$MainActivityKt$21`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda459583366: Function2<Composer, Int, Unit> = composableLambdaInstance(-459583366,
            false, `ComposableSingletons$MainActivityKt$24`.INSTANCE) as Function2<Composer, Int, Unit>

    private val lambda13935577: Function2<Composer, Int, Unit> = composableLambdaInstance(13935577,
            false, `ComposableSingletons$MainActivityKt$lambda$13935577$1`.INSTANCE) as Function2<Composer, Int, Unit>

    private val lambda1390258229: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1390258229,
            false, `ComposableSingletons$MainActivityKt$lambda$1390258229$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda544399111: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(544399111,
            false, `ComposableSingletons$MainActivityKt$lambda$544399111$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda251293841: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-251293841,
            false, `ComposableSingletons$MainActivityKt$22`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1248543690: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1248543690,
            false, `ComposableSingletons$MainActivityKt$lambda$1248543690$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1590712511: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1590712511,
            false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda319888120: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(319888120,
            false, `ComposableSingletons$MainActivityKt$lambda$319888120$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1460979002: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1460979002,
            false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda835142923: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(835142923,
            false, `ComposableSingletons$MainActivityKt$lambda$835142923$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1740315378: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1740315378,
            false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1341056251: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1341056251,
            false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1607064575: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1607064575,
            false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1467258198: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1467258198,
            false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda476263550: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-476263550,
            false, `ComposableSingletons$MainActivityKt$25`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda382568709: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(382568709,
            false, `ComposableSingletons$MainActivityKt$lambda$382568709$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda1415304096: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1415304096,
            false, `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda216109243: Function2<Composer, Int, Unit> = composableLambdaInstance(216109243,
            false, `ComposableSingletons$MainActivityKt$lambda$216109243$1`.INSTANCE) as Function2<Composer, Int, Unit>

    private val lambda179045384: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(179045384,
            false, `ComposableSingletons$MainActivityKt$lambda$179045384$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    private val lambda121211980: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-121211980,
            false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the last field assigned. Once it is set, initialization is finished and every getter
     * below reads a wrapper that is already built.
     */
    private val lambda1655952123: Function2<Composer, Int, Unit> = composableLambdaInstance(1655952123,
            false, `ComposableSingletons$MainActivityKt$lambda$1655952123$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * The getter only reads the field, so repeated calls are cheap and never create a new wrapper.
     * Getters with an underscore before the digits, like this one, return wrappers with negative
     * keys: this one returns the wrapper keyed -1008311928. Getters without the underscore return
     * wrappers with positive keys.
     */
    fun `getLambda$_1008311928$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1008311928
    }

    fun `getLambda$_1173136894$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda1173136894
    }

    fun `getLambda$_121211980$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda121211980
    }

    fun `getLambda$_1341056251$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1341056251
    }

    fun `getLambda$_1360992649$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1360992649
    }

    fun `getLambda$_1410869048$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1410869048
    }

    fun `getLambda$_1415304096$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1415304096
    }

    /**
     * Getters are ordered by the text of their names, not by numeric value, which is why 141614372
     * comes after 1415304096. The order has no effect on behaviour.
     */
    fun `getLambda$_141614372$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda141614372
    }

    fun `getLambda$_1422953441$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1422953441
    }

    fun `getLambda$_1460979002$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1460979002
    }

    fun `getLambda$_1467258198$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1467258198
    }

    fun `getLambda$_1590712511$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1590712511
    }

    fun `getLambda$_1607064575$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1607064575
    }

    fun `getLambda$_1649336363$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1649336363
    }

    fun `getLambda$_1706201709$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1706201709
    }

    fun `getLambda$_1740315378$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1740315378
    }

    fun `getLambda$_1877025572$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1877025572
    }

    /**
     * This getter returns a Function2, so the wrapper suits content that takes no receiver. A
     * RowScope-typed wrapper from the other getters would need a RowScope to be passed in.
     */
    fun `getLambda$_1914647886$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda1914647886
    }

    fun `getLambda$_2049960220$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda2049960220
    }

    fun `getLambda$_2062934572$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda2062934572
    }

    fun `getLambda$_2090996705$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda2090996705
    }

    fun `getLambda$_251293841$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda251293841
    }

    fun `getLambda$_31375988$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda31375988
    }

    fun `getLambda$_459583366$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda459583366
    }

    fun `getLambda$_476263550$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda476263550
    }

    fun `getLambda$_508564962$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda508564962
    }

    fun `getLambda$_592855696$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda592855696
    }

    fun `getLambda$_701631584$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda701631584
    }

    fun `getLambda$_897714399$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda897714399
    }

    /**
     * No null check is needed here. The field is a non-null val set during initialization, before
     * any outside call to a getter can return.
     */
    fun `getLambda$_901542867$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda901542867
    }

    fun `getLambda$_943667592$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda943667592
    }

    /**
     * This is the first of the getters for positive keys. It returns lambda1052031468, which was
     * built with key 1052031468, the same number as in its name.
     */
    fun `getLambda$1052031468$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1052031468
    }

    fun `getLambda$1086900065$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1086900065
    }

    fun `getLambda$1175383383$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1175383383
    }

    fun `getLambda$1176980908$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1176980908
    }

    fun `getLambda$1232248729$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1232248729
    }

    fun `getLambda$1248543690$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1248543690
    }

    fun `getLambda$1256932705$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1256932705
    }

    fun `getLambda$1350235696$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda1350235696
    }

    fun `getLambda$1390258229$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1390258229
    }

    /**
     * Under text ordering, 13935577 sits between 1390258229 and 1478763012 even though it is
     * numerically much smaller. Find a getter by its digits, not by where you expect it to be.
     */
    fun `getLambda$13935577$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda13935577
    }

    fun `getLambda$1478763012$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda1478763012
    }

    fun `getLambda$1543503913$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1543503913
    }

    fun `getLambda$1591622421$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda1591622421
    }

    fun `getLambda$1655952123$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda1655952123
    }

    fun `getLambda$179045384$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda179045384
    }

    fun `getLambda$205011658$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda205011658
    }

    /**
     * Function2 and Function3 getters are mixed together; this one returns a Function2. Check the
     * return type before passing the result as content that needs, or lacks, a RowScope receiver.
     */
    fun `getLambda$2053715657$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda2053715657
    }

    fun `getLambda$216109243$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda216109243
    }

    fun `getLambda$218845339$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda218845339
    }

    fun `getLambda$319888120$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda319888120
    }

    fun `getLambda$348966855$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda348966855
    }

    fun `getLambda$382568709$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda382568709
    }

    fun `getLambda$398964213$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda398964213
    }

    fun `getLambda$412849266$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda412849266
    }

    fun `getLambda$469714612$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda469714612
    }

    fun `getLambda$544399111$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda544399111
    }

    fun `getLambda$572557804$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda572557804
    }

    fun `getLambda$68347631$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda68347631
    }

    fun `getLambda$814923672$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda814923672
    }

    fun `getLambda$835142923$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda835142923
    }

    fun `getLambda$918111494$phone_debug`(): Function3<RowScope, Composer, Int, Unit> {
        return lambda918111494
    }

    /**
     * This is the last getter. It returns the Function2 wrapper built with key 963510071, the same
     * object on every call.
     */
    fun `getLambda$963510071$phone_debug`(): Function2<Composer, Int, Unit> {
        return lambda963510071
    }
}

/*
 * Wraps a MainActivity as a one-argument String function that forwards to its
 * updateStudyReaderCaptureProtection.
 */
package com.example

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StudyCaptureProtectionRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        MainActivity::class.java,
        "updateStudyReaderCaptureProtection",
        "updateStudyReaderCaptureProtection(Ljava/lang/String;)V",
        0
    ),
    Function1<String, Any?> {
    /**
     * The receiver must be a MainActivity, or the cast throws.
     */
    override fun invoke(value: String) {
        (receiver as MainActivity).updateStudyReaderCaptureProtection(value)
    }
}

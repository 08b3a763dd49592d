/*
 * Wraps the ICF byte as an inline value: getters read its bits and invoke builds a byte from a
 * classification and a response flag.
 */
package com.garvozo.omron.fins

@JvmInline
value class InformationControlField(val icf: UByte) {

    val command: Boolean get() = (icf.toInt() shr 6 and 1) == 0
    val response: Boolean get() = !command
    val classification: Classification get() =
        if (command) Classification.COMMAND else Classification.RESPONSE

    /**
     * For example, 0xC1 has bits 6 and 0 set, so it reads as a response with no response required.
     */
    val responseRequired: Boolean get() = (icf.toInt() and 1) == 0

    companion object {
        operator fun invoke(
            classification: Classification,
            responseRequired: Boolean
        ): InformationControlField {
            // bit 7 is always set; bit 6 marks a response, bit 0 marks "no response required"
            var icf: UByte = 0x80u
            if (classification == Classification.RESPONSE) icf = icf or 0x40u
            if (!responseRequired) icf = icf or 0x01u
            return InformationControlField(icf)
        }
    }

    enum class Classification {
        COMMAND,
        RESPONSE
    }
}

/*
 * Turns FINS response codes into readable text using two fixed tables, one keyed by the main code
 * alone and one keyed by the main and sub code together. The ResponseCode overload masks both
 * codes to the range 0..255 and passes them to the integer overload. That overload looks up each
 * table separately and returns the two texts as a pair, using "unknown" for any missing key. Both
 * tables are read-only maps, built once when the object is first used.
 */
package com.garvozo.omron.fins

object ErrorCodes {
    /**
     * Main code to text; the result supplies the first element of every lookup pair, whatever the
     * sub code is.
     */
    private val MainErrors = mapOf(
        0x00 to "normal completion",
        0x01 to "local node error",
        0x02 to "destination node error",
        0x03 to "controller error",
        0x04 to "service unsupported",
        0x05 to "routing table error",
        0x10 to "command format error",
        0x11 to "parameter error",
        0x20 to "read not possible",
        0x21 to "write not possible",
        0x22 to "not executable in current mode",
        0x23 to "no such device",
        0x24 to "cannot start/stop",
        0x25 to "unit error",
        0x26 to "command error",
        0x30 to "access right error",
        0x40 to "abort"
    )
    
    /**
     * Each entry is written as main to sub to text. Because infix to groups left to right, this
     * reads as (main to sub) to text, so every key is a Pair<Int, Int>. A sub code only has
     * meaning together with its main code: sub 0x02 reads "token timeout" under main 0x01 but
     * "protected" under main 0x20.
     */
    private val SubErrors = mapOf(
        0x00 to 0x00 to "normal completion",
        0x00 to 0x01 to "service canceled",
        0x01 to 0x01 to "local node not in network",
        0x01 to 0x02 to "token timeout",
        0x01 to 0x03 to "retries failed",
        0x01 to 0x04 to "too many send frames",
        0x01 to 0x05 to "node address range error",
        0x01 to 0x06 to "node address duplication",
        0x02 to 0x01 to "destination node not in network",
        0x02 to 0x02 to "unit missing",
        0x02 to 0x03 to "third node missing",
        0x02 to 0x04 to "destination node busy",
        0x02 to 0x05 to "response timeout",
        0x03 to 0x01 to "communications controller error",
        0x03 to 0x02 to "cpu unit error",
        0x03 to 0x03 to "controller error",
        0x03 to 0x04 to "unit number error",
        0x04 to 0x01 to "undefined command",
        0x04 to 0x02 to "not supported by model/version",
        0x05 to 0x01 to "destination address setting error",
        0x05 to 0x02 to "no routing tables",
        0x05 to 0x03 to "routing table error",
        0x05 to 0x04 to "too many relays",
        0x10 to 0x01 to "command too long",
        0x10 to 0x02 to "command too short",
        0x10 to 0x03 to "elements/data don't match",
        0x10 to 0x04 to "command format error",
        0x10 to 0x05 to "header error",
        0x11 to 0x01 to "area classification missing",
        0x11 to 0x02 to "access size error",
        0x11 to 0x03 to "address range error",
        0x11 to 0x04 to "address range exceeded",
        0x11 to 0x06 to "program missing",
        0x11 to 0x09 to "relational error",
        0x11 to 0x0A to "duplicate data access",
        0x11 to 0x0B to "response too long",
        0x11 to 0x0C to "parameter error",
        0x20 to 0x02 to "protected",
        0x20 to 0x03 to "table missing",
        0x20 to 0x04 to "data missing",
        0x20 to 0x05 to "program missing",
        0x20 to 0x06 to "file missing",
        0x20 to 0x07 to "data mismatch",
        0x21 to 0x01 to "read-only",
        0x21 to 0x02 to "protected",
        0x21 to 0x03 to "cannot register",
        0x21 to 0x05 to "program missing",
        0x21 to 0x06 to "file missing",
        0x21 to 0x07 to "file name already exists",
        0x21 to 0x08 to "cannot change",
        0x22 to 0x01 to "not possible during execution",
        0x22 to 0x02 to "not possible while running",
        0x22 to 0x03 to "wrong PLC mode",
        0x22 to 0x04 to "wrong PLC mode",
        0x22 to 0x05 to "wrong PLC mode",
        0x22 to 0x06 to "wrong PLC mode",
        0x22 to 0x07 to "specified node not polling node",
        0x22 to 0x08 to "step cannot be executed",
        0x23 to 0x01 to "file device missing",
        0x23 to 0x02 to "memory missing",
        0x23 to 0x03 to "clock missing",
        0x24 to 0x01 to "table missing",
        0x25 to 0x02 to "memory error",
        0x25 to 0x03 to "I/O setting error",
        0x25 to 0x04 to "too many I/O points",
        0x25 to 0x05 to "CPU bus error",
        0x25 to 0x06 to "I/O duplication",
        0x25 to 0x07 to "I/O bus error",
        0x25 to 0x09 to "SYSMAC BUS/2 error",
        0x25 to 0x0A to "CPU bus unit error",
        0x25 to 0x0D to "SYSMAC BUS number duplication",
        0x25 to 0x0F to "memory error",
        0x25 to 0x10 to "SYSMAC BUS terminator missing",
        0x26 to 0x01 to "no protection",
        0x26 to 0x02 to "incorrect password",
        0x26 to 0x04 to "protected",
        0x26 to 0x05 to "service already executing",
        0x26 to 0x06 to "service stopped",
        0x26 to 0x07 to "no execution right",
        0x26 to 0x08 to "settings not complete",
        0x26 to 0x09 to "necessary items not set",
        0x26 to 0x0A to "number already defined",
        0x26 to 0x0B to "error will not clear",
        0x30 to 0x01 to "no access right",
        0x40 to 0x01 to "service aborted"
    )
    
    /**
     * Masking with 0xFF keeps only the low eight bits, so a negative value such as -1 becomes 255
     * instead of a key that could never match the tables.
     */
    fun lookup(responseCode: ResponseCode): Pair<String, String> {
        return lookup(responseCode.mainCode.toInt() and 0xFF, responseCode.subCode.toInt() and 0xFF)
    }
    
    /**
     * Callers must pass codes already in 0..255, since the keys are plain non-negative ints. For
     * example, (0x22, 0x03) gives ("not executable in current mode", "wrong PLC mode").
     */
    fun lookup(mainCode: Int, subCode: Int): Pair<String, String> {
        // An unlisted main code still yields a result, so this method never throws for unknown
        // input.
        val mainError = MainErrors.getOrDefault(mainCode, "unknown")
        // The sub lookup does not depend on the main lookup succeeding. For example, (0x11, 0x05)
        // gives ("parameter error", "unknown") because 0x05 has no entry under 0x11.
        val subError = SubErrors.getOrDefault(mainCode to subCode, "unknown")
        return mainError to subError
    }
}

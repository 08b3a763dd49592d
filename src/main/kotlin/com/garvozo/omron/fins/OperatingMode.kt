package com.garvozo.omron.fins

/**
 * Operating modes of a controller on the FINS network.
 */
enum class OperatingMode {
    /**
     * RunCommand rejects PROGRAM; only MONITOR and RUN have wire codes.
     */
    PROGRAM, MONITOR, RUN,
}

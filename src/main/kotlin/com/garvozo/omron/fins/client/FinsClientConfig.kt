package com.garvozo.omron.fins.client

/**
 * Sealed, so every subclass lives in this package and module.
 */
sealed class FinsClientConfig {
    abstract val sourceNetwork: UByte

    abstract val sourceNode: UByte

    abstract val sourceUnit: UByte

    abstract val destinationNetwork: UByte

    abstract val destinationNode: UByte

    abstract val destinationUnit: UByte
}

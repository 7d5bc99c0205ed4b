package ru.quavoria.app;

/**
 * Declares no members.
 */
public final class RadarSnapshot$$ExternalSyntheticBackport0 {
}

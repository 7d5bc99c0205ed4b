package ru.quavoria.app;

/**
 * Declares no members.
 */
public final class RadarGeometry$$ExternalSyntheticBackport0 {
}

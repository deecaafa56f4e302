package com.elvovia.ad.internal.ad.format_config;

/** The second button; same settings as the primary one. */
public class SecondaryButtonConfig extends PrimaryButtonConfig {
}

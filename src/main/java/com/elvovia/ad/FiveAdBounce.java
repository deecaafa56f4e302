package com.elvovia.ad;

/**
 * The bounce ad (FiveAdFormat.BOUNCE).
 */
public class FiveAdBounce {
}

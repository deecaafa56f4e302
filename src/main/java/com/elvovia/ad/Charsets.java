/*
 * Holds one shared UTF-8 Charset constant for the package.
 */
package com.elvovia.ad;

import java.nio.charset.Charset;

/**
 * {@link Charset} をまとめたクラス
 */
final class Charsets {

    public static final Charset UTF8 = Charset.forName("UTF-8");
}

/*
 * The text, text colour and background colour of a text button face.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class TextConfig {
    public String text;
    public String textColor;
    public String backgroundColor;
}

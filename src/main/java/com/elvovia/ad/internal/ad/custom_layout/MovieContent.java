/*
 * Content of a movie component, holding only which region of the movie is shown.
 */
package com.elvovia.ad.internal.ad.custom_layout;

public class MovieContent {
    public MovieLayout movieLayout;
}

/*
 * Reports whether any component of a custom layout holds HTML content, stopping at the first
 * match; an empty component list gives false.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ad.custom_layout.ComponentKind;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutComponent;

final class HtmlAdDetector {

    static boolean hasHtmlComponent(CustomLayout layout) {
        for (CustomLayoutComponent component : layout.components) {
            if (ComponentKind.HTML == component.content.kind) {
                return true;
            }
        }
        return false;
    }
}

// Stand-in for the image picker library, which no registry serves here.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    /** Return as soon as an image is picked from the gallery. */
    GALLERY_ONLY
}

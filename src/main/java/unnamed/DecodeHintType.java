/*
 * Options that callers pass to the scanner to tune how it searches an image.
 */
package unnamed;

/** Hints for scanning an image: look harder, or the image holds only the code. */
public enum DecodeHintType {
    TRY_HARDER,
    PURE_BARCODE
}

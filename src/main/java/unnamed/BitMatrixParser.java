/*
 * Extracts a QR Code's format information, version and raw codeword bytes from a square BitMatrix.
 * The format and version readers cache their results in public fields, and readCodewords calls
 * both before it walks the data region, so the caches must match the matrix being read.
 * readCodewords unmasks the matrix in place, and remask applies the same mask a second time. reset
 * clears the caches and sets mirror, which makes appendBit read every module with its coordinates
 * swapped, while mirrorBits transposes the stored matrix itself.
 */
package unnamed;

public final class BitMatrixParser {

  public final BitMatrix bitMatrix;
  /**
   * Cached by readVersion only for versions above 6 that were decoded from the matrix; reset sets
   * it back to null.
   */
  public Version parsedVersion;
  /**
   * Cached by readFormatInformation; after a failed decode it holds null again, and reset also
   * clears it.
   */
  public FormatInformation parsedFormatInfo;
  /**
   * When true, appendBit reads get(j, i) instead of get(i, j), so format and version bits come
   * from the transposed positions; readCodewords never consults it.
   */
  public boolean mirror;

  /**
   * Fails if the dimension of the matrix is not &gt;= 21 and 1 mod 4.
   *
   * @param bitMatrix {@link BitMatrix} to parse
   */
  public BitMatrixParser(BitMatrix bitMatrix) {
    // Only the height is checked: it must be at least 21 and one more than a multiple of 4, so 21
    // and 25 pass while 23 (23 & 3 = 3) fails.
    int dimension = bitMatrix.getHeight();
    if (dimension < 21 || (dimension & 0x03) != 1) {
      throw sneakyThrow(ErrorFactory.getInstance());
    }
    this.bitMatrix = bitMatrix;
  }

  /**
   * <p>Reads format information from one of its two locations within the QR Code.</p>
   * Fails if both format information locations cannot be parsed as
   * the valid encoding of format information.
   *
   * @return {@link FormatInformation} encapsulating the QR Code's format info
   */
  public FormatInformation readFormatInformation() {

    if (parsedFormatInfo != null) {
      return parsedFormatInfo;
    }

    // Read top-left format info bits
    int formatInfoBits1 = 0;
    // The first copy is 15 bits, most significant first: six cells at i = 0..5, then (7,8), (8,8)
    // and (8,7), then j = 5 down to 0; index 6 is skipped in both directions.
    for (int i = 0; i < 6; i++) {
      formatInfoBits1 = appendBit(i, 8, formatInfoBits1);
    }
    // .. and skip a bit in the timing pattern ...
    formatInfoBits1 = appendBit(7, 8, formatInfoBits1);
    formatInfoBits1 = appendBit(8, 8, formatInfoBits1);
    formatInfoBits1 = appendBit(8, 7, formatInfoBits1);
    // .. and skip a bit in the timing pattern ...
    for (int j = 5; j >= 0; j--) {
      formatInfoBits1 = appendBit(8, j, formatInfoBits1);
    }

    // Read the top-right/bottom-left pattern
    int dimension = bitMatrix.getHeight();
    // The second copy is also 15 bits: seven cells with j from dimension - 1 down to dimension -
    // 7, then eight with i from dimension - 8 up to dimension - 1. For dimension 21 that is j =
    // 20..14 and i = 13..20.
    int formatInfoBits2 = 0;
    int jMin = dimension - 7;
    for (int j = dimension - 1; j >= jMin; j--) {
      formatInfoBits2 = appendBit(8, j, formatInfoBits2);
    }
    for (int i = dimension - 8; i < dimension; i++) {
      formatInfoBits2 = appendBit(i, 8, formatInfoBits2);
    }

    // Both copies go to FormatInformation.decode, which yields null when it accepts neither; that
    // null is stored, so a later call reads the matrix again.
    parsedFormatInfo = FormatInformation.decode(formatInfoBits1, formatInfoBits2);
    if (parsedFormatInfo != null) {
      return parsedFormatInfo;
    }

    throw sneakyThrow(ErrorFactory.getInstance());
  }

  /**
   * <p>Reads version information from one of its two locations within the QR Code.</p>
   * Fails if both version information locations cannot be parsed as
   * the valid encoding of version information.
   *
   * @return {@link Version} encapsulating the QR Code's version
   */
  public Version readVersion() {

    if (parsedVersion != null) {
      return parsedVersion;
    }

    int dimension = bitMatrix.getHeight();

    // Version n has side 17 + 4n, so dimension 21 gives 1 and 45 gives 7. Versions up to 6 come
    // from Version.forNumber without reading any bits or filling the cache.
    int provisionalVersion = (dimension - 17) / 4;
    if (provisionalVersion <= 6) {
      return Version.forNumber(provisionalVersion);
    }

    // Read top-right version info: 3 wide by 6 tall
    int versionBits = 0;
    // Each block holds 3 × 6 = 18 bits, and one index spans dimension - 11 to dimension - 9; for
    // dimension 45 that is 34 to 36.
    int ijMin = dimension - 11;
    for (int j = 5; j >= 0; j--) {
      for (int i = dimension - 9; i >= ijMin; i--) {
        versionBits = appendBit(i, j, versionBits);
      }
    }

    Version theParsedVersion = Version.decode(versionBits);
    // A decoded version is accepted only when its own dimension equals the matrix height, so a
    // misread that decodes to another version falls through to the second block.
    if (theParsedVersion != null && theParsedVersion.getDimension() == dimension) {
      parsedVersion = theParsedVersion;
      return theParsedVersion;
    }

    // Hmm, failed. Try bottom left: 6 wide by 3 tall
    versionBits = 0;
    // Same 18 cells with the roles of i and j exchanged.
    for (int i = 5; i >= 0; i--) {
      for (int j = dimension - 9; j >= ijMin; j--) {
        versionBits = appendBit(i, j, versionBits);
      }
    }

    theParsedVersion = Version.decode(versionBits);
    if (theParsedVersion != null && theParsedVersion.getDimension() == dimension) {
      parsedVersion = theParsedVersion;
      return theParsedVersion;
    }
    throw sneakyThrow(ErrorFactory.getInstance());
  }

  /**
   * Prepare the parser for a mirrored operation.
   * This flush internal caches (e.g. format information) and takes note of the {@code mirror} flag.
   *
   * @param mirror Whether to read version and format information mirrored.
   */
  public void reset(boolean mirror){
    this.parsedVersion=null;
    this.parsedFormatInfo=null;
    this.mirror=mirror;
  }
  /**
   * 反转矩阵
   */
  public void mirrorBits(){
    // Transposes the matrix in place. Each pair (i, j), (j, i) above the diagonal is visited once,
    // and when the two cells differ, flipping both swaps them; equal pairs need no change. The
    // loop bounds assume width equals height.
    for(int i=0;i<this.bitMatrix.getWidth();){
      for(int j=i+1;j<this.bitMatrix.getHeight();j++){
          if(this.bitMatrix.get(i, j)!=this.bitMatrix.get(j, i)){
              this.bitMatrix.flip(j, i); // 一个点
              this.bitMatrix.flip(i, j); //另外一个点
          }
      }
      i++;
    }
  }

  /**
   * Shifts bits left and sets the new low bit from the module, so the first cell read ends up most
   * significant; with mirror set, the coordinates are swapped before reading.
   */
  public final int appendBit(int i, int j, int bits) {
    boolean bit = this.mirror ?  this.bitMatrix.get(j, i) :  
      this.bitMatrix.get(i, j);
    if(bit)
      return (bits << 1) | 1;
    else
      return bits << 1;
  }

  /**
   * <p>Reads the bits in the {@link BitMatrix} representing the finder pattern in the
   * correct order in order to reconstruct the codewords bytes contained within the
   * QR Code.</p>
   * Fails if the exact number of bytes expected is not read.
   *
   * @return bytes encoded within the QR Code
   */
  public byte[] readCodewords() {

    // Both readers run first and throw if the matrix cannot be parsed; they also fill the cache
    // that remask depends on.
    FormatInformation formatInfo = readFormatInformation();
    Version version = readVersion();

    // Get the data mask for the format used in this QR Code. This will exclude
    // some bits from reading as we wind through the bit matrix.
    DataMask dataMask = DataMask.forIndex(formatInfo.getDataMask());
    int dimension = this.bitMatrix.getHeight();
    // Unmasking changes bitMatrix itself; call remask afterwards to bring the modules back.
    dataMask.unmask(this.bitMatrix, dimension);

    BitMatrix functionPattern = version.buildFunctionPattern();

    boolean readingUp = true;
    byte[] result = new byte[version.getTotalCodewords()];
    int resultOffset = 0;
    int currentByte = 0;
    int bitsRead = 0;
    // Read columns in pairs, from right to left
    for (int j = dimension - 1; j > 0; j -= 2) {
      if (j == 6) {
        // Skip whole column with vertical alignment pattern;
        // saves time and makes the other code proceed more cleanly
        j--;
      }
      // Read alternatingly from bottom to top then top to bottom
      for (int count = 0; count < dimension; count++) {
        int i = readingUp ? dimension - 1 - count : count;
        for (int col = 0; col < 2; col++) {
          // Ignore bits covered by the function pattern
          if (!functionPattern.get(j - col, i)) {
            // Read a bit
            bitsRead++;
            // Bits enter currentByte most significant first; bits left over after the last whole
            // byte are dropped.
            currentByte <<= 1;
            if (this.bitMatrix.get(j - col, i)) {
              currentByte |= 1;
            }
            // If we've made a whole byte, save it off
            if (bitsRead == 8) {
              result[resultOffset++] = (byte) currentByte;
              bitsRead = 0;
              currentByte = 0;
            }
          }
        }
      }
      readingUp ^= true; // switch directions
    }
    // The byte count must equal the version's total codewords exactly; reading fewer bytes throws.
    if (resultOffset != version.getTotalCodewords()) {
      throw sneakyThrow(ErrorFactory.getInstance());
    }
    return result;
  }

  /**
   * Revert the mask removal done while reading the code words. The bit matrix should revert to its original state.
   */
  public void remask() {
    if (this.parsedFormatInfo == null) {
      return; // We have no format information, and have no data mask
    }
    // Calls unmask again with the mask index from the cached format info, the same call
    // readCodewords made.
    DataMask dataMask = DataMask.forIndex(parsedFormatInfo.getDataMask());
    int dimension = this.bitMatrix.getHeight();
    dataMask.unmask(this.bitMatrix, dimension);
  }

  // Throws the given exception without declaring it in the signature.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets any Throwable escape without a throws clause. The method never
    // returns; its RuntimeException return type only lets callers write throw sneakyThrow(...) so
    // that the compiler treats the path as ending.
    throw (T) thrown;
  }
}

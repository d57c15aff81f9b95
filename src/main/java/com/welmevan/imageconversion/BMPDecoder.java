package com.welmevan.imageconversion;

import com.welmevan.imageconversion.event.DecodingErrorListener;
import com.welmevan.imageconversion.event.DecodingEvent;
import com.welmevan.imageconversion.event.DecodingListener;

import java.awt.AWTEventMulticaster;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;
import java.io.IOException;

public class BMPDecoder extends FunctionBean {
    private String fieldFilename = new String();
    private transient Image fieldResult;
    protected transient java.util.Vector aDecodingListener;
    protected transient java.util.Vector aDecodingErrorListener;
    protected transient java.awt.event.FocusListener aFocusListener;
    private transient FileInputStream fis;
    private int width;
    private int height;
    private int padding;
    private int dataOffset;
    private int[] colorTableValues;
    private int[] pixels;
    private int noOfBitsPerPixel;
    private int[] oldPixels;
    private transient Image oldResult;
    private String fieldInfoString = new String();
    private static final boolean DEBUG = false;

    public Image getImage() {
        return fieldResult;
    }

    public void setInfoString(String infoString) {
        String oldInfoString = fieldInfoString;
        fieldInfoString = infoString;
        firePropertyChange("infoString", oldInfoString, infoString);
    }

    public void setFilename(String fieldFilename) {
        String oldFilename = this.fieldFilename; // saves the oldFilename
        if ((fieldFilename != null) && (!fieldFilename.trim().toLowerCase().endsWith(".bmp")))// accepts
        // only
        // .bmp
        // filenames
        {
            return;// ignores files that are not bmp files
        }
        // use filename for further decoding BMP picture
        this.fieldFilename = fieldFilename; // saves the filename
        firePropertyChange("filename", oldFilename, fieldFilename);
        fieldInfoString = this.fieldFilename;

        // this is the final step (the last action) of the filename setter
        // method
        if (getAutoAction()) {
            triggerAction();
        }
    }

    public String getInfoString() {
        return fieldInfoString;
    }

    /**
     * Adds a DecodingErrorListener.
     * 
     * @param listener
     *            the listener to add
     */
    public void addDecodingErrorListener(DecodingErrorListener listener) {
        if (aDecodingErrorListener == null) {
            aDecodingErrorListener = new java.util.Vector();
        }
        aDecodingErrorListener.addElement(listener);
    }

    /**
     * Adds a DecodingListener.
     * 
     * @param listener
     *            the listener to add
     */
    public void addDecodingListener(DecodingListener listener) {
        if (aDecodingListener == null) {
            aDecodingListener = new java.util.Vector();
        }
        aDecodingListener.addElement(listener);
    }

    /**
     * Adds a FocusListener.
     * 
     * @param listener
     *            the listener to add
     */
    public void addFocusListener(java.awt.event.FocusListener listener) {
        aFocusListener = AWTEventMulticaster.add(aFocusListener,
                listener);
    }

    /**
     * This method calculates the padding needed for the data elements of the
     * Windows BMP format.
     */
    private void calculatePadding() {
        padding = 0;

        if (this.noOfBitsPerPixel == 24) {
            int rest = (width * 3 * 8) % 32;

            if (rest != 0) {
                padding = (32 - rest) / 8;
            }
        } else if (this.noOfBitsPerPixel == 8) {
            int rest = (width * 8) % 32;

            if (rest != 0) {
                padding = (32 - rest) / 8;
            }
        } else if (this.noOfBitsPerPixel == 4) {
            int rest = (width * 4);

            if (rest % 8 != 0) {
                rest += 4;
            }

            rest %= 32;

            if (rest != 0) {
                padding = (32 - rest) / 8;
            }
        }
    }

    /**
     * This method will be invoked after the computeFunction method. There are
     * no postconditions to check.
     */
    protected void postCondition() {
        return;
    }

    /**
     * A null filename, which setFilename lets through, names no file to open.
     */
    protected com.welmevan.imageconversion.event.ActionErrorEvent preCondition() {
        if (fieldFilename == null) {
            return new com.welmevan.imageconversion.event.DecodingErrorEvent(this, 4,
                    new java.io.FileNotFoundException("No file name is set"));
        }
        return null;
    }

    /**
     * This method creates a java.awt.Image object of the bmp file.
     */
    private void createImage() {
        MemoryImageSource mis = new MemoryImageSource(width, height, ColorModel.getRGBdefault(), pixels, 0, width);

        // create the resulting image
        fieldResult = Toolkit.getDefaultToolkit().createImage(mis);

        boolean comparison = this.compareImages(oldPixels, pixels);
        oldPixels = pixels;
        System.gc();

        if (comparison == false) {
            firePropertyChange("fieldResult", oldResult, fieldResult);
        }
        oldResult = fieldResult;
    }

    /**
     * Fires an ActionError event.
     */
    protected void fireActionErrorCalled(com.welmevan.imageconversion.event.ActionErrorEvent evt) {
        if (aActionErrorListener == null) {
            return;
        }

        // A copy, so that a listener can remove itself while it is called
        java.util.Vector listeners = (java.util.Vector) aActionErrorListener.clone();
        int listenerCount = listeners.size();
        com.welmevan.imageconversion.event.ActionErrorListener listener = null;

        for (int i = 0; i < listenerCount; i++) {
            listener = (com.welmevan.imageconversion.event.ActionErrorListener) listeners.elementAt(i);

            if (listener != null) {
                listener.actionErrorCalled(evt);
            }
        }
    }

    /**
     * Fires a Decoding event.
     */
    protected void fireDecodingCalled(com.welmevan.imageconversion.event.DecodingEvent evt) {
        if (aDecodingListener == null) {
            return;
        }

        int listenerCount = aDecodingListener.size();
        com.welmevan.imageconversion.event.DecodingListener listener = null;

        for (int i = 0; i < listenerCount; i++) {
            listener = (com.welmevan.imageconversion.event.DecodingListener) aDecodingListener.elementAt(i);

            if (listener != null) {
                listener.decodingCalled(evt);
            }
        }
    }

    /**
     * Fires a DecodingError event.
     */
    protected void fireDecodingErrorCalled(com.welmevan.imageconversion.event.DecodingErrorEvent evt) {
        if (aDecodingErrorListener == null) {
            return;
        }

        int listenerCount = aDecodingErrorListener.size();
        com.welmevan.imageconversion.event.DecodingErrorListener listener = null;

        for (int i = 0; i < listenerCount; i++) {
            listener = (com.welmevan.imageconversion.event.DecodingErrorListener) aDecodingErrorListener.elementAt(i);

            if (listener != null) {
                listener.decodingErrorCalled(evt);
            }
        }
    }

    /**
     * Fires a Decoding event.
     */
    protected void fireDecodingOver(com.welmevan.imageconversion.event.DecodingEvent evt) {
        if (aDecodingListener == null) {
            return;
        }

        int listenerCount = aDecodingListener.size();
        com.welmevan.imageconversion.event.DecodingListener listener = null;

        for (int i = 0; i < listenerCount; i++) {
            listener = (com.welmevan.imageconversion.event.DecodingListener) aDecodingListener.elementAt(i);

            if (listener != null) {
                listener.decodingOver(evt);
            }
        }
    }

    /**
     * Fires a Decoding event.
     */
    protected void fireDecodingStarted(com.welmevan.imageconversion.event.DecodingEvent evt) {
        if (aDecodingListener == null) {
            return;
        }

        int listenerCount = aDecodingListener.size();
        com.welmevan.imageconversion.event.DecodingListener listener = null;

        for (int i = 0; i < listenerCount; i++) {
            listener = (com.welmevan.imageconversion.event.DecodingListener) aDecodingListener.elementAt(i);

            if (listener != null) {
                listener.decodingStarted(evt);
            }
        }
    }

    /**
     * Fires an Argument Fetch event.
     */
    protected void fireFetchArgumentscalled(com.welmevan.imageconversion.event.FetchArgumentsEvent evt) {
        if (aFetchArgumentsListener == null) {
            return;
        }

        int listenerCount = aFetchArgumentsListener.size();
        com.welmevan.imageconversion.event.FetchArgumentsListener listener = null;

        for (int i = 0; i < listenerCount; i++) {
            listener = (com.welmevan.imageconversion.event.FetchArgumentsListener) aFetchArgumentsListener.elementAt(i);

            if (listener != null) {
                listener.fetchArgumentscalled(evt);
            }
        }
    }

    /**
     * Fires a FocusGained event.
     */
    protected void fireFocusGained(java.awt.event.FocusEvent evt) {
        if (aFocusListener == null) {
            return;
        }

        aFocusListener.focusGained(evt);
    }

    /**
     * Fires a FocusLost event.
     */
    protected void fireFocusLost(java.awt.event.FocusEvent evt) {
        if (aFocusListener == null) {
            return;
        }

        aFocusListener.focusLost(evt);
    }

    /**
     * Fires an InputFileError event.
     */
    protected void fireInputFileError(com.welmevan.imageconversion.event.DecodingErrorEvent evt) {
        if (aDecodingErrorListener == null) {
            return;
        }

        int listenerCount = aDecodingErrorListener.size();
        com.welmevan.imageconversion.event.DecodingErrorListener listener = null;

        for (int i = 0; i < listenerCount; i++) {
            listener = (com.welmevan.imageconversion.event.DecodingErrorListener) aDecodingErrorListener.elementAt(i);

            if (listener != null) {
                listener.inputFileError(evt);
            }
        }
    }

    /**
     * Fires an InvalidFileFormat event.
     */
    protected void fireInvalidFileFormat(com.welmevan.imageconversion.event.DecodingErrorEvent evt) {
        if (aDecodingErrorListener == null) {
            return;
        }

        int listenerCount = aDecodingErrorListener.size();
        com.welmevan.imageconversion.event.DecodingErrorListener listener = null;

        for (int i = 0; i < listenerCount; i++) {
            listener = (com.welmevan.imageconversion.event.DecodingErrorListener) aDecodingErrorListener.elementAt(i);

            if (listener != null) {
                listener.invalidFileFormat(evt);
            }
        }
    }

    /**
     * Fires an InvalidFilename event.
     */
    protected void fireInvalidFilename(com.welmevan.imageconversion.event.DecodingErrorEvent evt) {
        if (aDecodingErrorListener == null) {
            return;
        }

        int listenerCount = aDecodingErrorListener.size();
        com.welmevan.imageconversion.event.DecodingErrorListener listener = null;

        for (int i = 0; i < listenerCount; i++) {
            listener = (com.welmevan.imageconversion.event.DecodingErrorListener) aDecodingErrorListener.elementAt(i);

            if (listener != null) {
                listener.invalidFilename(evt);
            }
        }
    }

    /**
     * Fires a Trigger Next Action event.
     */
    protected void fireTriggerNextActioncalled(com.welmevan.imageconversion.event.TriggerNextActionEvent evt) {
        if (aTriggerNextActionListener == null) {
            return;
        }

        int listenerCount = aTriggerNextActionListener.size();
        com.welmevan.imageconversion.event.TriggerNextActionListener listener = null;

        for (int i = 0; i < listenerCount; i++) {
            listener = (com.welmevan.imageconversion.event.TriggerNextActionListener) aTriggerNextActionListener
                    .elementAt(i);

            if (listener != null) {
                listener.triggerNextActioncalled(evt);
            }
        }
    }

    /**
     * Performs the real calculation and returns any errors that occur.
     */
    protected com.welmevan.imageconversion.event.ActionErrorEvent computeFunction() {
        fireDecodingStarted(new DecodingEvent(this));

        try {
            fis = new FileInputStream(fieldFilename);

            // read in the BMP header data

            // The header of a Windows BMP file contains the following:
            // The first two bytes contain the string "BM", followed by three
            // dwords:
            // Size of the file in bytes; currently unused values; offset to the
            // position
            // where the actual pixel data (bitmap data) can be found.
            // Then there follows another dword containing the size of the
            // header in bytes,
            // images width in pixels, images height in pixels, the number of
            // layers,
            // the number of bits per pixel, the type of compression used (0 if
            // not compressed)
            // the size of the image data (raw bitmap data, not the whole file)
            // and the horizontal
            // and vertical resolution, again two dwords.
            // This is followed by another dword containing the number n of
            // colors used and
            // another one containing the number of colors important. Following
            // this header
            // (at an offset given in 3. dword) comes a table containing n dwords
            // that are b, g, r and one unused byte.
            // Following this is finally the data of the actual pixels.

            readSignature();
            readDoubleWord(); // This is the size of the whole file
            readDoubleWord(); // currently unused, must be zero
            dataOffset = readDoubleWord(); // start of the data of pixels
            readDoubleWord(); // this is the size of the header
            width = readDoubleWord(); // img width
            height = readDoubleWord(); // img height
            fis.read();
            fis.read(); // number of layers, should be one
            noOfBitsPerPixel = fis.read();
            fis.read(); // should be zero

            readDoubleWord(); // type of compression, always uncompressed
            readDoubleWord(); // size of the image data
            readDoubleWord(); // horizontal resolution, not needed
            readDoubleWord(); // vertical resolution, not needed

            readDoubleWord(); // total number of colors
            readDoubleWord(); // number of important colors (zero=all)

            // read the color table, if there is one
            if (noOfBitsPerPixel != 24) {
                readColorTable();
            }

            // read the color data
            readColorData();

            // create the Java awt.Image
            createImage();
            fis.close();

            fireDecodingOver(new DecodingEvent(this));

            return null; // if there were not errors, return null
        } catch (java.io.FileNotFoundException e) {
            return new com.welmevan.imageconversion.event.DecodingErrorEvent(this, 4, e);
        } catch (IOException e) {
            return new com.welmevan.imageconversion.event.DecodingErrorEvent(this, 2, e);
        } finally {
            // also closes the file when decoding failed
            closeQuietly(fis);
        }
    }

    /**
     * This method reads the color data into an int array.
     */
    private void readColorData() throws IOException {
        if ((width <= 0) || (height <= 0) || ((long) width * height > Integer.MAX_VALUE)) {
            throw new IOException("Invalid image dimensions: " + width + " x " + height);
        }

        this.calculatePadding();

        pixels = new int[width * height];

        if (noOfBitsPerPixel == 24) {
            // bottom-up
            for (int i = height - 1; i >= 0; i--) {
                for (int j = 0; j < width; j++) {
                    // read first byte
                    int pixelBb = fis.read();

                    // read second byte
                    int pixelBg = fis.read();

                    // read third byte
                    int pixelBr = fis.read();

                    // default alpha value
                    int pixelA = 0xff;

                    // convert read values
                    if (pixelBb == -1) {
                        pixelBb = 0;
                    }

                    if (pixelBg == -1) {
                        pixelBg = 0;
                    }

                    if (pixelBr == -1) {
                        pixelBr = 0;
                    }

                    // prepare alpha to be shifted
                    pixelA = pixelA << 24;

                    // prepare red to be shifted
                    int pixelR = pixelBr << 16;

                    // prepare green to be shifted
                    int pixelG = pixelBg << 8;

                    // prepare blue
                    int pixelB = pixelBb;

                    // put the 4 byte together
                    int pixelI = pixelA | pixelR | pixelG | pixelB;

                    // add it to the image
                    pixels[i * width + j] = pixelI;
                }

                // read and ignore the padding bytes, you could also use
                // a filter stream
                for (int j = 0; j < padding; j++) {
                    fis.read();
                }
            }
        } else if (noOfBitsPerPixel == 8) {
            // bottom-up
            for (int i = height - 1; i >= 0; i--) {
                for (int j = 0; j < width; j++) {
                    // read a single byte
                    int index = fis.read();
                    pixels[i * width + j] = colorAt(index);
                }

                // read and ignore the padding bytes, you could also use
                // a filter stream
                for (int j = 0; j < padding; j++) {
                    fis.read();
                }
            }
        } else if (noOfBitsPerPixel == 4) {
            // bottom-up and always uncompressed (BI_RGB)
            // every 4 bits represent an index into the color table
            for (int i = height - 1; i >= 0; i--) {
                for (int j = 0; j < width; j += 2) {
                    // the next single byte represents two indexes into the
                    // color table
                    int next = fis.read();
                    byte next4H = (byte) ((next >> 4) & (0xF)); // first half

                    pixels[i * width + j] = colorAt(next4H);

                    byte next4L = (byte) ((next) & (0xF)); // second half

                    if (j != (width - 1)) {
                        pixels[i * width + j + 1] = colorAt(next4L);
                    }
                }

                // read and ignore the padding bytes, you could also use
                // a filter stream
                for (int j = 0; j < padding; j++) {
                    fis.read();
                }
            }
        } else {
            // any other depth, such as 1 or 32 bits, is not decoded
            throw new IOException("Unsupported bits per pixel: " + noOfBitsPerPixel);
        }
    }

    /**
     * Looks up an entry of the color table.
     */
    private int colorAt(int index) throws IOException {
        if ((colorTableValues == null) || (index < 0) || (index >= colorTableValues.length)) {
            throw new IOException("Invalid color table index: " + index);
        }
        return colorTableValues[index];
    }

    /**
     * This method reads the color table (if available) into the array
     * colorTableValues.
     */
    private void readColorTable() throws IOException {
        // calculate the number of color table entries
        int noColorTableEntries = (dataOffset - 54) / 4;

        if (noColorTableEntries < 0) {
            throw new IOException("Invalid data offset: " + dataOffset);
        }

        colorTableValues = new int[noColorTableEntries];

        // read all color table entries
        for (int i = 0; i < noColorTableEntries; i++) {
            // read blue value
            int pixelB = fis.read();

            // read green value
            int pixelG = fis.read();

            // read red value
            int pixelR = fis.read();

            // default for alpha
            int pixelA = 0xff;

            // convert read values
            if (pixelB == -1) {
                pixelB = 0;
            }

            if (pixelG == -1) {
                pixelG = 0;
            }

            if (pixelR == -1) {
                pixelR = 0;
            }

            // prepare alpha to be shifted
            pixelA = pixelA << 24;

            // prepare red to be shifted
            pixelR = pixelR << 16;

            // prepare green to be shifted
            pixelG = pixelG << 8;

            // prepare blue
            // nothing to be done

            // put the 4 byte together
            int p = pixelA | pixelR | pixelG | pixelB;

            // add it to the array
            colorTableValues[i] = p;

            // read and ignore an empty byte in the color table
            fis.read();
        }
    }

    /**
     * A doubleword are four bytes. This method puts the byte values to their
     * correct position.
     */
    private int readDoubleWord() throws IOException {
        int bit[] = new int[4];

        // read the four single bytes, stopping at the end of the stream
        if (((bit[0] = fis.read()) != -1) && ((bit[1] = fis.read()) != -1) && ((bit[2] = fis.read()) != -1)
                && ((bit[3] = fis.read()) != -1)) {
            // all four bytes were read
        }

        // reverse the bytes
        int dword = bit[3] << 24;
        dword |= (bit[2] << 16);
        dword |= (bit[1] << 8);
        dword |= bit[0];

        return dword;
    }

    /**
     * Read the signature of the bmp file.
     */
    private void readSignature() throws IOException {
        int signature1 = fis.read();
        int signature2 = fis.read();

        if ((signature1 != 'B') || (signature2 != 'M')) {
            throw new IOException("INVALID_SIGNATURE");
        }
    }

    /**
     * Reports an invalid BMP file; currently does nothing.
     */
    private void invalidBMPFile(String signature) throws FileFormatException {
    }

    /**
     * Compares 2 Image arrays
     * 
     * @param image1
     *            the first pixel array
     * @param image2
     *            the second pixel array
     * @return Returns "false" if the Image arrays are not equal.
     */
    private boolean compareImages(int[] image1, int[] image2) {
        if ((image1 == null) && (image2 == null)) {
            return true;
        }

        if ((image1 == null) || (image2 == null) || (image1.length != image2.length)) {
            return false;
        }

        for (int i = 0; i < image2.length; i++) {
            if (image1[i] != image2[i]) {
                return false;
            }
        }

        return true;
    }

    private void readObject(java.io.ObjectInputStream stream) throws java.lang.ClassNotFoundException,
            java.io.IOException {
        stream.defaultReadObject();

        if (pixels != null) {
            fieldResult = Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(this.width, height, pixels, 0, width));
            oldResult = fieldResult;
        }
    }

    /**
     * Removes a DecodingErrorListener.
     * 
     * @param listener
     *            the listener to remove
     */
    public void removeDecodingErrorListener(DecodingErrorListener listener) {
        if (aDecodingErrorListener != null) {
            aDecodingErrorListener.removeElement(listener);
        }
    }

    /**
     * Removes a DecodingListener.
     * 
     * @param listener
     *            the listener to remove
     */
    public void removeDecodingListener(DecodingListener listener) {
        if (aDecodingListener != null) {
            aDecodingListener.removeElement(listener);
        }
    }

    /**
     * Removes a FocusListener.
     * 
     * @param listener
     *            the listener to remove
     */
    public void removeFocusListener(java.awt.event.FocusListener listener) {
        aFocusListener = AWTEventMulticaster.remove(aFocusListener,
                listener);
    }
}

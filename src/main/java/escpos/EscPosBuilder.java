/*
 * Appends ESC/POS bytes to a public Vector, which must be assigned before the first write.
 */
package escpos;

import java.util.Vector;

public final class EscPosBuilder {
    public Vector<Byte> buffer;

    public void writeAll(byte[] data) {
        for (byte b : data) {
            buffer.add(b);
        }
    }

    // Each mode 1 off, 2 on; appends ESC ! n.
    public void setStyle(int weight, int height, int width, int underline) {
        // Weight 2 and width 2 give 0x08|0x20 = 0x28; any value other than 2 leaves its bit clear.
        int mode = (weight == 2 ? 0x08 : 0) | (height == 2 ? 0x10 : 0) | (width == 2 ? 0x20 : 0) | (underline == 2 ? 0x80 : 0);
        writeAll(new byte[]{27, 33, (byte) mode});
    }

    public void writeLine(String line) {
        writeAll(line.getBytes());
    }
}

// Stand-in for net.glxn.qrgen:android (not served here): turns the matrix of the served qrgen core into an Android Bitmap.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.OutputStream;
import net.glxn.qrgen.core.AbstractQRCode;
import net.glxn.qrgen.core.exception.QRGenerationException;

public class QRCode extends AbstractQRCode {
    private final String text;

    private QRCode(String text) {
        this.text = text;
        qrWriter = new QRCodeWriter();
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public Bitmap bitmap() {
        BitMatrix matrix;
        try {
            matrix = createMatrix(text);
        } catch (WriterException e) {
            throw new QRGenerationException("Failed to create QR code", e);
        }
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Colours are fixed black on white here, whereas QRGen's Android QRCode takes them
                // from withColor.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void writeToStream(OutputStream stream) {
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
    }

    @Override
    public File file() {
        // Throws, whereas QRGen writes the image to a temporary file and returns it.
        throw new UnsupportedOperationException();
    }

    @Override
    public File file(String name) {
        throw new UnsupportedOperationException();
    }
}

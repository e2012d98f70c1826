/*
 * Stand-in for ZBar's ImageScanner (the served ZBar is native code for phones): hands the decoding on
 * to zxing, which reads every barcode in the frame.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {

    private SymbolSet results = new SymbolSet();

    /**
     * ZBar's scan densities and symbology switches; zxing reads every row and every format.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /**
     * Number of barcodes found, 0 for none.
     */
    public int scanImage(Image image) {
        results = new SymbolSet();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                image.data, image.width, image.height, 0, 0, image.width, image.height, false)));
        try {
            for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                results.symbols.add(new Symbol(result.getText()));
            }
        } catch (NotFoundException e) {
            // no barcode in this frame
        }
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}

/*
 * Holds one component entry of a JPEG frame header and renders it as compact text, which
 * dumpValues of a JpegDirectory shows through String.valueOf.
 */
package de.brilaro.gplus.internal.exif;

import java.io.Serializable;

/**
 * One colour component of a JPEG frame header.
 */
public class JpegComponent implements Serializable
{
    private static final long serialVersionUID = 61121257899091914L;
    private final int componentId;
    private final int samplingFactorByte;
    private final int quantizationTableNumber;

    public JpegComponent(int componentId, int samplingFactorByte, int quantizationTableNumber)
    {
        this.componentId = componentId;
        this.samplingFactorByte = samplingFactorByte;
        this.quantizationTableNumber = quantizationTableNumber;
    }

    /**
     * Id, horizontal and vertical sampling factor and quantization table, e.g. "1 2x2 q0".
     */
    @Override
    public String toString()
    {
        // The high nibble is the horizontal factor and the low nibble the vertical one: 0x21 gives
        // "2x1".
        return componentId + " " + (samplingFactorByte >> 4) + "x" + (samplingFactorByte & 0x0F) + " q"
                + quantizationTableNumber;
    }
}

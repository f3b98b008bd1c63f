/*
 * Reads just enough of an image stream to report its width and height. The File and InputStream
 * overloads wrap their input in a DataInputStream, close it afterwards, and delegate to the
 * DataInputStream overload. That overload detects the format with ImageFileFormat.detect and hands
 * the stream to a JPEG, PNG or GIF parser. Each parser starts reading where detect left the
 * stream, and null is returned when the format is unknown or the expected header is absent.
 */
package de.brilaro.gplus.internal;

import de.brilaro.gplus.Dimension;
import de.brilaro.gplus.ImageFileFormat;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UtilImageResolution {
	// JPG 
	private static final char JFIF_SOF0 = 0xFFC0;
	private static final char JFIF_SOF15 = 0xFFCF;
	private static final char JFIF_DHT = 0xFFC4;
	private static final char JFIF_JPG = 0xFFC8; // JPGn extension 
	private static final char JFIF_SOS = 0xFFDA;
	private static final char JFIF_EOI = 0xFFD9;

	// PNG
	private static final int PNG_CHUNK_IHDR = 0x49484452; 

	public static Dimension getImageDimension(DataInputStream din) throws IOException {
		ImageFileFormat iff = ImageFileFormat.detect(din);
		Dimension dimension = null;
		
		// An unrecognised format yields null without reading anything more from the stream.
		if (iff == null) return dimension;
			
			switch (iff) {
				case JFIF: dimension = parseOfJFIF(din); break;
				case PNG: dimension = parseOfPNG(din); break;
				case GIF: case GIF87a: dimension = parseOfGIF(din); break;
				default: break;
			}
		return dimension;
	}

	public static Dimension getImageDimension(InputStream is) throws IOException {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(is);
			return getImageDimension(dis);
		} finally {
			// Closing the DataInputStream also closes the stream passed in by the caller.
			if (dis != null) dis.close();
		}
	}

	public static Dimension getImageDimension(File f) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			return getImageDimension(fis);
		} finally {
			if (fis != null) fis.close();
		}
	}
	
	private static Dimension parseOfJFIF(DataInputStream din) throws IOException {
		// Reads the first marker that follows the bytes detect already consumed.
		char marker = din.readChar();
		Dimension dimension = null;

		while (true) {
			switch (marker) {
				case JFIF_EOI: return dimension;
				case JFIF_SOS: {
					marker = skipSOS(din);
					break;
				}
				
				default: {
					// The segment length counts its own two bytes, so a length field of 17 leaves
					// 15 payload bytes to skip; the char cast keeps the result unsigned.
					char length = (char) (din.readChar() - 2);
					// DHT (FFC4) and JPG (FFC8) fall inside the FFC0 to FFCF range but carry no
					// frame size, so they are skipped like any other segment.
					if (marker >= JFIF_SOF0 && marker <= JFIF_SOF15 && marker != JFIF_DHT && marker != JFIF_JPG) {
						// Skips the precision byte; the frame header stores height before width,
						// each as a big-endian 16-bit value.
						din.readByte();
						int hBE = din.readChar();
						int wBE = din.readChar();
						
						dimension = new Dimension(wBE, hBE);
						return dimension;
					} else {
						din.skipBytes(length);
					}

					marker = din.readChar();
				}
			}
		}
	}

	/**
	 * Scans scan data byte by byte until it finds 0xFF followed by something other than a stuffed
	 * zero or a restart marker, then returns that marker so parseOfJFIF continues from it; end of
	 * stream throws EOFException.
	 */
	private static char skipSOS(DataInputStream in) throws IOException {
		int firstByte;
		int secondByte;
		char potentialMarker;

		while (true) {
			firstByte = in.read();
			if (firstByte < 0) {
				throw new EOFException();
			}
			if (firstByte == 0xff) {
				secondByte = in.read();
				if ((firstByte | secondByte) < 0) {
					throw new EOFException();
				}
				
				potentialMarker = (char) ((firstByte << 8) + (secondByte << 0));
				switch (potentialMarker) {
					case 0xFF00: 
						// stuffed zero byte, part of the scan data
						break;
					case 0xFFD0: case 0xFFD1: case 0xFFD2: case 0xFFD3:
					case 0xFFD4: case 0xFFD5: case 0xFFD6: case 0xFFD7:
						// restart markers, part of the scan data
						break;

					default: {
						if (firstByte == 0xff) {
							return potentialMarker;
						}
						break;
					}
				}
			}
		}
	}

	private static Dimension parseOfGIF(DataInputStream din) throws IOException {
		char wBE = din.readChar();
		char hBE = din.readChar();
		
		// GIF stores these fields little-endian, so the bytes are swapped: raw bytes 0x40 0x01
		// read as 0x4001 and become 0x0140, which is 320.
		char wLE = (char) ((wBE >> 8) | (wBE << 8));
		char hLE = (char) ((hBE >> 8) | (hBE << 8));
		
		return new Dimension(wLE, hLE);
	}
	
	private static Dimension parseOfPNG(DataInputStream din) throws IOException {
		// chunk length
		din.readInt();
		Dimension dimension = null;
		
		// After the 4-byte length comes the chunk type; width and height are read only when the
		// first chunk is IHDR, as big-endian 32-bit ints.
		if (din.readInt() != PNG_CHUNK_IHDR) return dimension;
		
		int w = din.readInt();
		int h = din.readInt();
		dimension = new Dimension(w, h);
		
		return dimension;
	}

}

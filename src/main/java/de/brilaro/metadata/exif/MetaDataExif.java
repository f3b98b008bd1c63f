/*
 * Reads the EXIF metadata of a JPEG through Apache Commons Imaging, keeps an editable
 * TiffOutputSet copy of it, and writes the edited block back into a JPEG file. readMetaData has to
 * run first: it fills the parsed JpegImageMetadata used by the getters and tag list, and the
 * TiffOutputSet used by the setters, GPS methods, removeThumb and saveMetadata. Both fields are
 * shared instance state and are reset on every read. The getters read the metadata as parsed, so
 * values changed with the setters only show up after saving and reading again. Project tags are
 * translated to library TagInfo objects through a static table, and getExifDirectory decides which
 * directory each tag is written to.
 */
package de.brilaro.metadata.exif;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShort;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataExif implements IMetaDataExif {

    private static final String LOG_TAG = "MetaDataExif";

    final Logger logger = LoggerFactory.getLogger(MetaDataExif.class);

    /**
     * Parsed metadata of the last image read; stays null when the file had no JPEG metadata, in
     * which case every getter returns null and getTagList returns an empty map.
     */
    private JpegImageMetadata mJpegaMetadata = null;
    /**
     * Writable copy of the EXIF data; after a successful readMetaData it is never null, because an
     * empty set is created when the image has none.
     */
    private TiffOutputSet mExifSet= null;


    /**
     * Only the four tags put here are supported; any other ExifConstants value translates to null
     * and is ignored by all getters and setters after an error is logged.
     */
    private static HashMap<ExifConstants, TagInfo> tagTranslateMap = null;
    static {
        tagTranslateMap = new HashMap<ExifConstants, TagInfo>();
    
        tagTranslateMap.put(ExifConstants.EXIF_TAG_SOFTWARE,ExifTagConstants.EXIF_TAG_SOFTWARE);
        tagTranslateMap.put(ExifConstants.EXIF_TAG_ORIENTATION,TiffTagConstants.TIFF_TAG_ORIENTATION);
        tagTranslateMap.put(ExifConstants.EXIF_IMAGE_LENGTH,ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
        tagTranslateMap.put(ExifConstants.EXIF_IMAGE_WIDTH,ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
    }

    /**
     * The directories of type 1 and 2 are handled in separate try blocks, so a failure while
     * clearing the first still lets the second be cleared.
     */
    public void removeThumb(){

        if(mExifSet!=null){

            TiffOutputDirectory thumbDirectory = mExifSet.findDirectory(1);

            if(thumbDirectory!=null){
                try {
                    removeDirectory(thumbDirectory);
                    Log.d(LOG_TAG, "removing");
                } catch (ImageWriteException e) {
                    logger.error(e.getMessage());
                    Log.d(LOG_TAG, "dir not found");
                }
            }

            thumbDirectory = mExifSet.findDirectory(2);

            if(thumbDirectory!=null){
                try {
                    removeDirectory(thumbDirectory);
                    Log.d(LOG_TAG, "removing");
                } catch (ImageWriteException e) {
                    logger.error(e.getMessage());
                    Log.d(LOG_TAG, "dir not found");
                }
            }
        }
    }

    /**
     * TiffOutputSet has no removeDirectory: the directory is emptied of its fields and thumbnail data instead.
     */
    private static void removeDirectory(TiffOutputDirectory directory) throws ImageWriteException {
        // The directory itself stays in the output set; it is only emptied of its embedded
        // JPEG/TIFF image data and of every field.
        directory.setJpegImageData(null);
        directory.setTiffImageData(null);
        for (TiffOutputField field : directory.getFields()) {
            directory.removeField(field.tag);
        }
    }

    private void removeTag(TagInfo apacheTag){

        if(apacheTag != null && mExifSet != null){
            // The tag is removed from the same directory that getExifDirectory would choose for
            // writing it.
            TiffOutputDirectory exifDir = getExifDirectory(apacheTag);
            exifDir.removeField(apacheTag);
        }
    }

    @Override
    public void removeOrientation(String file){

        // Only writes a debug log; the file argument is not read.
        Log.d(LOG_TAG, "norotNative call");
    }


    @Override
    public boolean readMetaData(File image) {
        boolean result = false;

        // Both fields are cleared before reading, so a failed read never leaves metadata from an
        // earlier image behind and the method then returns false.
        mExifSet = null;
        mJpegaMetadata = null;

        if(image!=null){
            try {
                final ImageMetadata metadata = Imaging.getMetadata(image);      
                
                // Metadata of any other format leaves mJpegaMetadata null, but the read still
                // counts as successful because an empty output set is created below.
                if (metadata instanceof JpegImageMetadata) {
                    mJpegaMetadata = (JpegImageMetadata) metadata;

                    if(mJpegaMetadata!=null){
                        // There are multiple tags - for quick access there exists
                        // a TiffOutputSet object which can be manipulated
                        // before writing a new EXIF block to a jpeg.

                        if(mJpegaMetadata.getExif() != null){
                            mExifSet = mJpegaMetadata.getExif().getOutputSet();
                        }
                    }
                }

                // An empty set gives the setters somewhere to write even for images without EXIF;
                // saveMetadata then inserts a new block.
                if(mExifSet==null){
                    // No EXIF block found - create one from scratch

                    mExifSet = new TiffOutputSet();
                }

                // True means the output set is usable, not that the image contained EXIF data.
                result = true;

            } catch (ImageReadException e) {
                logger.error(e.getMessage());            
            } catch (IOException e) {
                logger.error(e.getMessage());
            } catch (ImageWriteException e) {
                logger.error(e.getMessage());
            }
        }
        return result;
    }

    @Override
    public String getTagName(ExifConstants tag){
        TagInfo apacheTag = null;        

        String tagName = null;

        apacheTag = translateTag(tag);
        if(apacheTag!=null && mJpegaMetadata!=null){
            // Searches the parsed metadata, not mExifSet, so edits made with setTagValue are not
            // reflected here.
            TiffField field = mJpegaMetadata.findEXIFValue(apacheTag);
            if(field!=null){
                tagName = field.getTagName();
            }
        }        
        return tagName;
    }

    @Override
    public String getTagValue(ExifConstants tag) {

        TagInfo apacheTag = null;
        String value = null;

        apacheTag = translateTag(tag);
        if(apacheTag!=null && mJpegaMetadata!=null){
            TiffField field = mJpegaMetadata.findEXIFValue(apacheTag);
            if(field!=null){
                value = field.getValueDescription(); 
            }
        }        
        return value;
    }


    @Override
    public void setTagValue(ExifConstants tag, String value) {
        TagInfo apacheTag = null;
        String finalValue = value;

        apacheTag = translateTag(tag);

        // Only ASCII tags take a string value; for a non-ASCII or unknown tag the value is dropped
        // without a log or exception.
        if(apacheTag instanceof TagInfoAscii ){
            // value is okay
        }else{
            // not ascii
            finalValue = null;
        }

        if(apacheTag!=null && mExifSet!=null && finalValue != null){
            try {
                TiffOutputDirectory exifDir = getExifDirectory(apacheTag);

                // Removing first replaces any existing entry, so the directory never holds the tag
                // twice.
                exifDir.removeField(apacheTag);
                exifDir.add((TagInfoAscii) apacheTag, finalValue);

            } catch (ImageWriteException e) { 
                logger.error(e.getMessage());
            }
        }
    }

    @Override
    public void setTagValue(ExifConstants tag, Short value) {

        TagInfo apacheTag = null;
        Short finalValue = null;

        apacheTag = translateTag(tag);

        // The value is kept only for tags defined as TagInfoShort; a null value is skipped as well
        // by the check below.
        if(apacheTag instanceof TagInfoShort )
        {
            finalValue = value;
        }

        if(apacheTag!=null && mExifSet!=null && finalValue != null){
            try {
                TiffOutputDirectory exifDir = getExifDirectory(apacheTag);
                exifDir.removeField(apacheTag);
                exifDir.add((TagInfoShort) apacheTag, finalValue.shortValue());

            } catch (ImageWriteException e) { 
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Delegates to the library, which takes longitude before latitude; returns false when
     * readMetaData has not prepared an output set or writing fails.
     */
    @Override
    public boolean setGPS(double lon,double lat){
        boolean res = false;

        if(mExifSet!=null){
            try {
                mExifSet.setGPSInDegrees(lon,lat);
                res = true;
            } catch (ImageWriteException e) {
                logger.error(e.getMessage());
            }
        }
        return res;
    }


    @Override
    public boolean setGPS(double lon, double lat, double altInM, boolean aboveSeaLevel) {

        boolean res = false;

        if(mExifSet!=null){
            try {
                // Altitude is stored as a rational plus a reference byte, 0 meaning above and 1
                // below sea level; for example 123.5 m above sea level writes 123.5 with reference
                // 0.
                TiffOutputDirectory exifDirGPS = mExifSet.getOrCreateGPSDirectory();
                exifDirGPS.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE);
                exifDirGPS.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE, RationalNumber.valueOf(altInM));
                exifDirGPS.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
                if(aboveSeaLevel){
                    exifDirGPS.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF, (byte)0x00);            
                }else{
                    exifDirGPS.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF, (byte)0x01);
                }
            } catch (ImageWriteException e) {
                logger.error(e.getMessage());
                // When the altitude fields fail, longitude and latitude are not written at all.
                return res;
            }

            // The altitude fields are already in the set at this point, so they remain even if
            // writing the coordinates fails and false is returned.
            res = setGPS(lon,lat);
        }        
        return res;
    }


    @Override
    public void setOrientation(Orientation orientation) {

        Log.d(LOG_TAG, "setOrientation " + orientation.toString() + " - ordinal: " + orientation.ordinal() + " short: " + ((short)orientation.ordinal()));
        // The enum ordinal is written as the tag value, so the order of the Orientation constants
        // decides what is stored; the constant at index 6 writes the short 6.
        setTagValue(ExifConstants.EXIF_TAG_ORIENTATION, (short)(orientation.ordinal()));
    }

    @Override
    public boolean saveMetadata(File source, File dst) throws FileNotFoundException{
        // Defaults to the lossy rewrite.
        return saveMetadata(source,dst,true);
    }


    @Override
    public boolean saveMetadata(File source, File dst, boolean lossy) throws FileNotFoundException{
        boolean res = false;

        if(source!=null && dst!=null){

            File destinationFileHandle = dst;
            File temporaryCopy = null;

            // Opening a FileOutputStream on the source would truncate it before ExifRewriter reads
            // it, so an in-place save is written to a temporary file first.
            if (source.getAbsolutePath().equals(dst.getAbsolutePath())) {
                // source and destination are the same file - write to a temporary copy first
                try {
                    // The temporary file is created in the destination's directory; for
                    // /sdcard/DCIM/a.jpg the directory is /sdcard/DCIM and the file gets an "exif"
                    // prefix and "jpg" suffix.
                    String dirToTemp = dst.getAbsolutePath().substring(0,
                            dst.getAbsolutePath().lastIndexOf(File.separator));
                    File dirToTempFileHandle = new File(dirToTemp);
                    temporaryCopy = File.createTempFile("exif", "jpg", dirToTempFileHandle);
                    destinationFileHandle = temporaryCopy;
                } catch (IOException e) {

                    logger.error(e.getMessage());
                    return res;
                }
            }

            // A FileNotFoundException from opening the stream is not caught here and reaches the
            // caller.
            OutputStream os = new FileOutputStream(destinationFileHandle);
            os = new BufferedOutputStream(os);            

            try {
                // The lossy variant rewrites the whole EXIF block, while the lossless one tries to
                // keep the layout of the existing data.
                if(lossy){
                    new ExifRewriter().updateExifMetadataLossy(source, os, mExifSet);
                }else{
                    new ExifRewriter().updateExifMetadataLossless(source, os, mExifSet);
                }

                // Closing before the rename flushes the buffered stream so the renamed file is
                // complete; the second close in finally then has nothing left to write.
                os.close();
                res = true;
                // The paths differ only when a temporary copy was written; the original
                // destination is deleted and the copy renamed to its path.
                if (!destinationFileHandle.getAbsolutePath().equals(dst.getAbsolutePath())) {
                    // temporary copy saved - overwrite destination
                    String absFile = dst.getAbsolutePath(); 
                    dst.delete();
                    destinationFileHandle.renameTo(new File(absFile));
                }

            } catch (ImageReadException e) {
                logger.error(e.getMessage());
            } catch (IOException e) {
                logger.error(e.getMessage());
            } catch (ImageWriteException e) {
                logger.error(e.getMessage());
            } finally {
                try {
                    os.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
                // On any failure the temporary copy is deleted and the destination file is left as
                // it was.
                if (!res && temporaryCopy != null) {
                    temporaryCopy.delete();
                }
            }


        }else{
            logger.error("Source and/or destination are null.");
        }
        return res;
    }


    @Override
    public HashMap<String, String> getTagList() {
        return getTagList(true);
    }

    @Override
    public HashMap<String, String> getTagList(boolean filter) {


        // A new map is built on each call; fields sharing a tag name in different directories
        // overwrite each other, so the last one read wins.
        HashMap<String, String> resultMap = new HashMap<String, String>(); 

        if(mJpegaMetadata!=null && mJpegaMetadata.getExif()!=null){

            List<TiffField> items = mJpegaMetadata.getExif().getAllFields();
            Iterator<TiffField> vect_it=items.iterator();

            while(vect_it.hasNext()){

                TiffField item = vect_it.next();
                String key = item.getTagName();
                String value = item.getValueDescription();

                // With filtering on, DateTimeDigitized and MakerNote are left out by name.
                if(filter && (key.equals("DateTimeDigitized") || key.equals("MakerNote"))){
                    continue;
                }

                
                // keep only the part before the first comma of make and model
                if(key.equals("Make") || key.equals("Model")){
                    // Splitting with limit 2 keeps only the text before the first comma, so
                    // "Canon,EOS" becomes "Canon" and a value without a comma is unchanged.
                    value = value.split(",",2)[0];
                }

                resultMap.put(key, value);
            }			
        }

        return resultMap;
    }

 
    private TagInfo translateTag(ExifConstants tag)
    {
        // Returns null for unmapped tags after logging, which the callers treat as "do nothing".
        TagInfo tagInfo = tagTranslateMap.get(tag);
        if (tagInfo == null)
        {
            logger.error("Unknown Tag: " + tag.toString());
        }
        return tagInfo;
    }

    private TiffOutputDirectory getExifDirectory(TagInfo tag) {

        TiffOutputDirectory result = null;

        // Software and Orientation belong to the root directory (IFD0), while the two image size
        // tags live in the EXIF sub-directory; any other tag falls back to the root.
        if( tag == ExifTagConstants.EXIF_TAG_SOFTWARE ||
                tag == TiffTagConstants.TIFF_TAG_ORIENTATION)
        {
            try
            {
                result = mExifSet.getOrCreateRootDirectory();
            } catch (ImageWriteException e)
            {
                logger.error(e.getMessage());
            }

        } else
        {
            if( tag == ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH ||
                    tag == ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH)
            {
                try
                {
                    result = mExifSet.getOrCreateExifDirectory();
                } catch (ImageWriteException e)
                {
                    logger.error(e.getMessage());
                }

            } else
            {
                // Default
                try
                {
                    result = mExifSet.getOrCreateRootDirectory();
                } catch (ImageWriteException e)
                {
                    logger.error(e.getMessage());
                }
            }
        }
        // Null is returned when creating the directory throws, after the error is logged.
        return result;
    }
}

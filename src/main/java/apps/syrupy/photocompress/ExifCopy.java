/*
 * Copies photo metadata from a source image file onto a target file through the AndroidX
 * ExifInterface. sourceHasExif gates the work by file name alone, and copyExif then opens both
 * files and copies location and altitude through their own setters. It next copies a fixed list of
 * tags through copyExifAttribute and writes the target once with saveAttributes. Open and save
 * failures are swallowed, so a caller never learns whether anything was copied.
 */
package apps.syrupy.photocompress;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Stateless helper: every member is static and package-private, with no fields.
 */
class ExifCopy {

    /**
     * Decides by file-name suffix only, never by reading the file, and a null file yields false.
     * For example, "Photo.JPG " trims and lower-cases to "photo.jpg" and matches ".jpg", while a
     * PNG or a name without an extension yields false whatever its contents.
     */
    static boolean sourceHasExif(final File source) {
        if (source == null) return false;

        // Matching uses endsWith, so each entry keeps its leading dot; "xjpg" does not match.
        // Supporting a new format means adding its suffix here.
        String[] formats = {".jpg", ".jpeg", ".tif", ".tiff", ".dng", ".cr2", ".nef", ".nrw",
                ".arw", ".rw2", ".orf", ".pef", ".srw", ".raf", ".heif", ".raw"};

        // Trimming and lower-casing first let trailing spaces and upper-case extensions match the
        // lower-case list.
        String lwr = source.getName().trim().toLowerCase();
        for (String e : formats) if (lwr.endsWith(e)) return true;
        return false;
    }

    /**
     * Expects the target file to exist already, since it is opened for reading before any tag is
     * set. Source tags that are absent leave the target's own value in place, so the result is a
     * merge rather than a replacement.
     */
    static void copyExif(final File source, final File target) {
        if (!sourceHasExif(source)) {
            return;
        }

        ExifInterface sourceExif;
        ExifInterface targetExif;
        // Both files are opened before anything is set, so if either cannot be opened the method
        // returns with the target file untouched.
        try {
            sourceExif = new ExifInterface(source.getAbsolutePath());
            targetExif = new ExifInterface(target.getAbsolutePath());
        } catch (IOException e) {
            /* Might not be a file type that will work with ExifInterface */
            return;
        }

        // getLatLong gives null when the source has no usable position, and otherwise a
        // two-element array with latitude at index 0 and longitude at index 1. The raw latitude
        // and longitude tags are not in the list below, because this setter writes them.
        if (sourceExif.getLatLong() != null) {
            targetExif.setLatLong(sourceExif.getLatLong()[0], sourceExif.getLatLong()[1]);
        }

        // A missing altitude returns the NaN default and is not copied. A recorded one is, above,
        // at or below sea level alike.
        if (!Double.isNaN(sourceExif.getAltitude(Double.NaN))) {
            // The 0 default is never returned here, because the check above already proved the
            // source holds an altitude.
            targetExif.setAltitude(sourceExif.getAltitude(0));
        }

        // Each call sets only its own tag and nothing reaches disk before saveAttributes, so the
        // order of this list does not matter. Only listed tags carry over; image width, length and
        // pixel-dimension tags are not listed, so the target keeps its own.
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_APERTURE_VALUE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_ARTIST);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_BODY_SERIAL_NUMBER);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_BRIGHTNESS_VALUE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_CAMERA_OWNER_NAME);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_CONTRAST);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_COPYRIGHT);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_CUSTOM_RENDERED);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_DEFAULT_CROP_SIZE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_DEVICE_SETTING_DESCRIPTION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_DATETIME);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_DATETIME_DIGITIZED);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_DATETIME_ORIGINAL);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_DIGITAL_ZOOM_RATIO);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_EXPOSURE_INDEX);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_EXPOSURE_MODE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_EXPOSURE_PROGRAM);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_EXPOSURE_TIME);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_F_NUMBER);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_FILE_SOURCE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_FLASH);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_FLASH_ENERGY);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_FLASHPIX_VERSION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_FOCAL_LENGTH);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_FOCAL_PLANE_RESOLUTION_UNIT);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_FOCAL_PLANE_X_RESOLUTION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_FOCAL_PLANE_Y_RESOLUTION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GAIN_CONTROL);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GAMMA);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_AREA_INFORMATION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DATESTAMP);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DEST_BEARING);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DEST_BEARING_REF);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DEST_DISTANCE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DEST_DISTANCE_REF);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DEST_LATITUDE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DEST_LATITUDE_REF);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DEST_LONGITUDE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DEST_LONGITUDE_REF);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DIFFERENTIAL);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_DOP);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_H_POSITIONING_ERROR);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_IMG_DIRECTION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_IMG_DIRECTION_REF);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_MAP_DATUM);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_MEASURE_MODE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_PROCESSING_METHOD);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_SATELLITES);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_SPEED);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_SPEED_REF);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_STATUS);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_TIMESTAMP);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_TRACK);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_TRACK_REF);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_GPS_VERSION_ID);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_IMAGE_DESCRIPTION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_IMAGE_UNIQUE_ID);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_ISO_SPEED);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_ISO_SPEED_LATITUDE_YYY);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_ISO_SPEED_LATITUDE_ZZZ);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_LENS_MAKE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_LENS_MODEL);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_LENS_SPECIFICATION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_LENS_SERIAL_NUMBER);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_LIGHT_SOURCE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_MAKE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_MAKER_NOTE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_MAX_APERTURE_VALUE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_METERING_MODE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_MODEL);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_OECF);
        // Orientation is copied as-is, so viewers rotate the target exactly as they rotate the
        // source.
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_ORIENTATION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_RECOMMENDED_EXPOSURE_INDEX);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_REFERENCE_BLACK_WHITE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_RELATED_SOUND_FILE);
        // These tags are passed as plain names rather than constants. A name the library does not
        // know reads back as null, so the call copies nothing instead of failing.
        copyExifAttribute(sourceExif, targetExif, "ISO");
        copyExifAttribute(sourceExif, targetExif, "JpgFromRaw");
        copyExifAttribute(sourceExif, targetExif, "SensorBottomBorder");
        copyExifAttribute(sourceExif, targetExif, "SensorLeftBorder");
        copyExifAttribute(sourceExif, targetExif, "SensorRightBorder");
        copyExifAttribute(sourceExif, targetExif, "SensorTopBorder");
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SATURATION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SCENE_CAPTURE_TYPE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SCENE_TYPE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SENSING_METHOD);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SENSITIVITY_TYPE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SHARPNESS);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SHUTTER_SPEED_VALUE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SOFTWARE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SPECTRAL_SENSITIVITY);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_STANDARD_OUTPUT_SENSITIVITY);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SUBJECT_AREA);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SUBJECT_DISTANCE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SUBJECT_DISTANCE_RANGE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SUBJECT_LOCATION);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SUBSEC_TIME);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SUBSEC_TIME_DIGITIZED);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_SUBSEC_TIME_ORIGINAL);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_USER_COMMENT);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_WHITE_BALANCE);
        copyExifAttribute(sourceExif, targetExif, ExifInterface.TAG_WHITE_POINT);

        // ExifInterface keeps every setter's change in memory, and only this call rewrites the
        // target file. If it throws, the error is dropped and the caller cannot tell.
        try {
            targetExif.saveAttributes();
        } catch (IOException e) {
            /* Save failures are ignored */
        }
    }

    /**
     * Copies the tag's raw string form unchanged. A null value means the source lacks the tag, and
     * skipping it keeps any value already on the target, whereas passing null to setAttribute
     * would remove the tag.
     */
    static void copyExifAttribute(ExifInterface source, ExifInterface target, String tag) {
        String val = source.getAttribute(tag);
        if (val != null) {
            target.setAttribute(tag, val);
        }
    }
}

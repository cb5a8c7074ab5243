/*
 * Immutable value for the eight combinations of a quarter-turn angle and a mirror flag. Each
 * combination is one shared instance, so results of rotate, combine and inverse can be compared by
 * identity. rotate and fromInt route every new result through createRotation, which normalises the
 * angle and picks the matching instance. getTextureCoords maps an instance to its four corner
 * texture coordinate pairs.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * An enumeration of supported rotation values.
 * Allows cumulative rotation using {@link #rotate(int)} method.
 *
 */
public class Rotation {

    private static final float textureCoordsNormal[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float textureCoordsRotated90[] = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float textureCoordsRotated180[] = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float textureCoordsRotated270[] = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    private static final float textureCoordsFlipped[] = {
            1.0f, 1.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 0.0f,
    };

    private static final float textureCoordsFlippedRotated90[] = {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f,
    };

    private static final float textureCoordsFlippedRotated180[] = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    private static final float textureCoordsFlippedRotated270[] = {
            1.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            0.0f, 1.0f,
    };

    /**
     * Only NORMAL is public; the other instances are reached through fromInt, rotate, combine and
     * inverse.
     */
    public static final Rotation NORMAL = new Rotation(0, false);
    private static Rotation ROTATION_90 = new Rotation(90, false);
    private static Rotation ROTATION_180 = new Rotation(180, false);
    private static Rotation ROTATION_270 = new Rotation(270, false);
    private static Rotation FLIPPED_NORMAL = new Rotation(0, true);
    private static Rotation FLIPPED_90 = new Rotation(90, true);
    private static Rotation FLIPPED_180 = new Rotation(180, true);
    private static Rotation FLIPPED_270 = new Rotation(270, true);

    private int degrees;
    private boolean flipped;

    private Rotation(int degrees, boolean flipped) {
        this.degrees = degrees;
        this.flipped = flipped;
    }

    /**
     * Example: fromInt(-90) gives ROTATION_270, fromInt(1) gives FLIPPED_NORMAL and fromInt(2)
     * gives FLIPPED_180.
     */
    public static Rotation fromInt(int rotation) {
        return NORMAL.rotate(rotation);
    }

    /**
     * Wraps the angle into 0 to 359, so -90 becomes 270 and 450 becomes 90, then returns the
     * shared instance; an angle that is not a multiple of 90 throws IllegalArgumentException.
     */
    private static Rotation createRotation(int degrees, boolean flipped) {
        while (degrees < 0) degrees += 360;
        while (degrees >= 360) degrees -= 360;
        Rotation rotation;
        if (flipped) {
            switch (degrees) {
                case 0:
                    rotation = FLIPPED_NORMAL;
                    break;
                case 90:
                    rotation = FLIPPED_90;
                    break;
                case 180:
                    rotation = FLIPPED_180;
                    break;
                case 270:
                    rotation = FLIPPED_270;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid rotation value");
            }
        } else {
            switch (degrees) {
                case 0:
                    rotation = NORMAL;
                    break;
                case 90:
                    rotation = ROTATION_90;
                    break;
                case 180:
                    rotation = ROTATION_180;
                    break;
                case 270:
                    rotation = ROTATION_270;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid rotation value");
            }
        }
        return rotation;
    }

    public boolean isSideways() {
        return (degrees == 90 || degrees == 270);
    }

    /**
     * 1 and 2 flip the image (horizontally and vertically), any other value
     * rotates it by that many degrees.
     */
    public Rotation rotate(int rotation) {
        // Because 1 and 2 are reserved for flips, a turn of 1 or 2 degrees cannot be requested,
        // and other values that are not multiples of 90 throw in createRotation. The flip cases
        // adjust the angle for sideways states, so ROTATION_90.rotate(1) gives FLIPPED_270 while
        // NORMAL.rotate(1) gives FLIPPED_NORMAL.
        Rotation returnRotation;
        switch (rotation) {
            case 0:
                returnRotation = this;
                break;
            case 1:
                returnRotation = isSideways()
                        ? createRotation(degrees + 180, !flipped) : createRotation(degrees, !flipped);
                break;
            case 2:
                returnRotation = !isSideways()
                        ? createRotation(degrees + 180, !flipped) : createRotation(degrees, !flipped);
                break;
            default:
                returnRotation = createRotation(degrees + rotation, flipped);
                break;
        }
        return returnRotation;
    }

    /**
     * Applies a horizontal flip first when the other rotation is flipped, then adds its angle.
     * Example: ROTATION_90.combine(FLIPPED_90) flips to FLIPPED_270, then adds 90 to reach
     * FLIPPED_NORMAL.
     */
    public Rotation combine(Rotation rotation) {
        return (rotation.flipped ? this.rotate(1) : this).rotate(rotation.degrees);
    }

    /**
     * Negates the angle, except that a flipped sideways state maps to the negated angle plus 180.
     * This makes FLIPPED_90 and FLIPPED_270 their own inverses, while ROTATION_90 inverts to
     * ROTATION_270.
     */
    public Rotation inverse() {
        return (isSideways() && flipped)
                ? createRotation(-degrees + 180, true) : createRotation(-degrees, flipped);
    }

    public int getDegrees() {
        return degrees;
    }

    /**
     * Returns the shared static table itself, eight floats as four (s, t) corner pairs, so a
     * caller that writes into it changes it for every later caller. The default branches serve
     * degree 0, the only value besides 90, 180 and 270 that an instance can hold.
     */
    public float[] getTextureCoords() {
        float[] textureCoords;
        if (flipped) {
            switch (degrees) {
                case 90:
                    textureCoords = textureCoordsFlippedRotated90;
                    break;
                case 180:
                    textureCoords = textureCoordsFlippedRotated180;
                    break;
                case 270:
                    textureCoords = textureCoordsFlippedRotated270;
                    break;
                default:
                    textureCoords = textureCoordsFlipped;
            }
        } else {
            switch (degrees) {
                case 90:
                    textureCoords = textureCoordsRotated90;
                    break;
                case 180:
                    textureCoords = textureCoordsRotated180;
                    break;
                case 270:
                    textureCoords = textureCoordsRotated270;
                    break;
                default:
                    textureCoords = textureCoordsNormal;
            }
        }
        return textureCoords;
    }
}

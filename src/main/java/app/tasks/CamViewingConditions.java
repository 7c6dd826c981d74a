package app.tasks;

/**
 * Fields are final, but rgbFactors is stored as passed, not copied, so later writes to the array
 * show through any instance holding it.
 */
public final class CamViewingConditions {
    public static final CamViewingConditions STANDARD;
    public final float baseExponent;
    public final float discountFactor;
    public final float chromaticInduction;
    public final float luminanceFactor;
    public final float achromaticResponse;
    public final float[] rgbFactors;
    public final float brightnessInduction;
    public final float luminanceFactorRoot;
    public final float surroundFactor;
    public final float backgroundRatio;

    public CamViewingConditions(float backgroundRatio, float achromaticResponse, float brightnessInduction, float chromaticInduction, float surroundFactor, float discountFactor, float[] rgbFactors, float luminanceFactor, float luminanceFactorRoot, float baseExponent) {
        this.backgroundRatio = backgroundRatio;
        this.achromaticResponse = achromaticResponse;
        this.brightnessInduction = brightnessInduction;
        this.chromaticInduction = chromaticInduction;
        this.surroundFactor = surroundFactor;
        this.discountFactor = discountFactor;
        this.rgbFactors = rgbFactors;
        this.luminanceFactor = luminanceFactor;
        this.luminanceFactorRoot = luminanceFactorRoot;
        this.baseExponent = baseExponent;
    }

    // Default viewing conditions derived from the shared white point and conversion matrix.
    static {
        // STANDARD is computed once, at class initialization, from the AuthState values read at
        // that moment.
        float[] whitePoint = AuthState.whitePoint;
        // This scaled luminance feeds discount and luminanceFactor. backgroundRatio below divides
        // the unscaled value by whitePoint[1].
        float adaptingLuminance = (float) (AuthState.getAdaptingLuminance() * 63.66197723675813 / 100.0);
        float[][] matrix = AuthState.matrix;
        float whiteX = whitePoint[0];
        float whiteY = whitePoint[1];
        float whiteZ = whitePoint[2];
        float[] row0 = matrix[0];
        float rgbR = row0[0] * whiteX + row0[1] * whiteY + row0[2] * whiteZ;
        float[] row1 = matrix[1];
        float rgbG = row1[0] * whiteX + row1[1] * whiteY + row1[2] * whiteZ;
        float[] row2 = matrix[2];
        float rgbB = whiteX * row2[0] + whiteY * row2[1] + whiteZ * row2[2];
        float surroundFactor = 1.0F >= 0.9 ? 0.69F : 0.655F;
        // With a luminance of 10, exp(-52/92) ≈ 0.568, so discount ≈ 1 - 0.158 = 0.842. The clamp
        // keeps discount within [0, 1].
        float discount = (1.0F - (float) Math.exp((-adaptingLuminance - 42.0F) / 92.0F) * 0.2777778F) * 1.0F;
        double discountValue = discount;
        if (discountValue > 1.0) {
            discount = 1.0F;
        } else if (discountValue < 0.0) {
            discount = 0.0F;
        }
        // A discount of 1 gives 100 / channel, and a discount of 0 gives 1. For example, 0.9 with
        // rgbR 95 gives about 1.047.
        float[] rgbFactors = new float[]{
                100.0F / rgbR * discount + 1.0F - discount,
                100.0F / rgbG * discount + 1.0F - discount,
                100.0F / rgbB * discount + 1.0F - discount};
        // A luminance of 10 gives k = 1/51 and k4 ≈ 1.5e-7, so luminanceFactor ≈ 0.1 · cbrt(50) ≈
        // 0.368.
        float k = 1.0F / (5.0F * adaptingLuminance + 1.0F);
        float k4 = k * k * k * k;
        float k4F = 1.0F - k4;
        float luminanceFactor = 0.1F * k4F * k4F * (float) Math.cbrt(adaptingLuminance * 5.0) + k4 * adaptingLuminance;
        float backgroundRatio = AuthState.getAdaptingLuminance() / whitePoint[1];
        double backgroundRatioValue = backgroundRatio;
        // With backgroundRatio 0.2, baseExponent ≈ 1.927 and brightnessInduction ≈ 1.000.
        float baseExponent = (float) Math.sqrt(backgroundRatioValue) + 1.48F;
        float brightnessInduction = 0.725F / (float) Math.pow(backgroundRatioValue, 0.2);
        float[] adapted = new float[]{
                (float) Math.pow(rgbFactors[0] * luminanceFactor * rgbR / 100.0, 0.42),
                (float) Math.pow(rgbFactors[1] * luminanceFactor * rgbG / 100.0, 0.42),
                (float) Math.pow(rgbFactors[2] * luminanceFactor * rgbB / 100.0, 0.42)};
        float adaptedR = adapted[0];
        float adaptedG = adapted[1];
        float adaptedB = adapted[2];
        // Each channel rises toward 400 but never reaches it; an adapted value of 27.13 maps to
        // 200.
        float[] compressed = new float[]{
                adaptedR * 400.0F / (adaptedR + 27.13F),
                adaptedG * 400.0F / (adaptedG + 27.13F),
                400.0F * adaptedB / (adaptedB + 27.13F)};
        float weighted = compressed[0] * 2.0F + compressed[1];
        float achromaticResponse = (compressed[2] * 0.05F + weighted) * brightnessInduction;
        STANDARD = new CamViewingConditions(backgroundRatio, achromaticResponse, brightnessInduction, brightnessInduction, surroundFactor, 1.0F, rgbFactors, luminanceFactor, (float) Math.pow(luminanceFactor, 0.25), baseExponent);
    }
}

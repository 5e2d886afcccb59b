package ez.ezprice2.other;

/**
 * Process-wide deep link state, kept for the life of the process. EZMainActivity clears deepfirst
 * and sets deepgoogle on the first search deep link.
 */
public class DeepLink {
    public static boolean deepfirst = true;
    public static boolean deepgoogle;
}

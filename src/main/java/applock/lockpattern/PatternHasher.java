/*
 * Encodes each cell as one byte, row*3+column in 0..8, so (0,0),(1,1),(2,2) gives the bytes 0, 4
 * and 8. The bytes are digested with SHA-1, and the 20 digest bytes are written out as 40
 * lower-case hex digits.
 */
package applock.lockpattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Turns a drawn pattern into the SHA-1 hex string that is stored as the lock credential.
 */
public class PatternHasher
{

    public static String hash(List<LockPatternView.Cell> pattern)
    {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++)
        {
            LockPatternView.Cell cell = pattern.get(i);
            bytes[i] = (byte) (cell.row * 3 + cell.column);
        }
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes))
            {
                // "%02x" keeps the leading zero, so a byte of 10 becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

package applock.lockservice;

/**
 * The overlay lock with the PIN pad.
 */
public class PinLockService extends PatternLockService {

    @Override
    boolean isPin() {
        return true;
    }
}

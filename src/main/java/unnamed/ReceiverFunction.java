package unnamed;

import com.solnerel.pulsar_lead_mobile.MainActivity;
import com.solnerel.pulsar_lead_mobile.SecureVault;

import kotlin.jvm.functions.Function0;

/**
 * A function bound to MainActivity. Kind 10, the only one used, builds the activity's secure vault.
 */
public final class ReceiverFunction implements Function0<SecureVault> {
    private final MainActivity receiver;

    public ReceiverFunction(int kind, MainActivity receiver) {
        this.receiver = receiver;
    }

    @Override
    public SecureVault invoke() {
        return MainActivity.createSecureVault(receiver);
    }
}

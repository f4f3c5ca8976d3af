package welberia.salaryconnect.utils;

import java.util.List;

/**
 * Told by MultiSpinnerSearch when its dialog closes; items carries every entry with its ticked state.
 */
public interface SpinnerListener {
    void onItemsSelected(List<KeyPairBoolData> items);
}

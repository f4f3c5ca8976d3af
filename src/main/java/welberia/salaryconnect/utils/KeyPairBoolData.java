package welberia.salaryconnect.utils;

/**
 * One entry of a MultiSpinnerSearch: an id, the name shown in the list and whether it is ticked.
 */
public class KeyPairBoolData {

    private long id;
    private String name;
    private boolean isSelected;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}

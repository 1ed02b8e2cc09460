package tek.games.net.jigsawpuzzle.ui.components;

/**
 * One app language of the picker: its code, label and flag. It is selected when the stored code
 * equals its own.
 */
public class LanguageItem
{
  private String code;
  private String label;
  private int flagDrawable;
  private boolean selected;

  public LanguageItem(String selectedCode, String code, String label, int flagDrawable)
  {
    this.code = code;
    this.label = label;
    this.flagDrawable = flagDrawable;
    this.selected = code.equalsIgnoreCase(selectedCode);
  }

  public String getCode()
  {
    return code;
  }

  public String getLabel()
  {
    return label;
  }

  public int getFlagDrawable()
  {
    return flagDrawable;
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }
}

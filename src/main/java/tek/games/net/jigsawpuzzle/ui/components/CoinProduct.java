/*
 * Holds the display data for one coin pack: product id, coin text, icon, discount badge,
 * visibility and price. The constructor turns a numeric badge type into a drawable id.
 * getDisplayPrice prefers the stored price tag and falls back to the label. CoinPurchaseAdapter
 * keeps only visible products, and its holder reads these getters to fill a row.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import tek.games.net.jigsawpuzzle.R;

public class CoinProduct
{
  private String productId = "";
  private String priceTag = "";
  private String fallbackLabel = "";
  private String coinText = "";
  private int coins = 0;
  private boolean flagged = false;

  private int iconRes = 0;
  private int discountBadge = 0;
  private boolean visible = false;

  public CoinProduct(String productId, String coinText, int coins, boolean flagged, int iconRes, int badgeType, String fallbackLabel, boolean visible)
  {
    this.productId = productId;
    this.coinText = coinText;
    this.coins = coins;
    this.flagged = flagged;
    this.iconRes = iconRes;
    this.fallbackLabel = fallbackLabel;
    this.visible = visible;

    // convert badge type to resource
    if(badgeType == 10)
    {
      // Only badge types 10, 15, 20, 40 and 100 map to a drawable. Any other type, such as 25,
      // leaves discountBadge at 0, which the row holder shows as no badge.
      discountBadge = R.drawable.ic_discount_10_percent_white_48dp;
    }

    if(badgeType == 15)
    {
      discountBadge = R.drawable.ic_discount_15_percent_white_48dp;
    }

    if(badgeType == 20)
    {
      discountBadge = R.drawable.ic_discount_20_percent_white_48dp;
    }

    if(badgeType == 40)
    {
      discountBadge = R.drawable.ic_sale_2_48dp;
    }

    if(badgeType == 100)
    {
      discountBadge = R.drawable.ic_whatshot_white_48dp;
    }
  }

  public void setPriceTag(String currencyCode, String priceText, boolean available, String formatted)
  {
    // The formatted string becomes the price tag that getDisplayPrice returns in place of the
    // fallback label.
    this.priceTag = formatted;
  }

  public int getCoins()
  {
    return coins;
  }

  public int getIconRes()
  {
    return iconRes;
  }

  public String getCoinText()
  {
    return coinText;
  }

  public int getDiscountBadge()
  {
    return discountBadge;
  }

  public String getPriceTag()
  {
    return priceTag;
  }

  public String getFallbackLabel()
  {
    return fallbackLabel;
  }

  public String getProductId()
  {
    return productId;
  }

  public long getItemId()
  {
    // Serves as the adapter's stable row id, so products with equal id strings get the same id.
    return productId.hashCode();
  }

  public boolean isVisible()
  {
    return visible;
  }

  public boolean isFlagged()
  {
    return flagged;
  }

  public String getDisplayPrice()
  {
    // Until setPriceTag stores a non-empty string, the fallback label is returned.
    return (getPriceTag() != null && getPriceTag().length() > 0) ? getPriceTag() : getFallbackLabel();
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }
}

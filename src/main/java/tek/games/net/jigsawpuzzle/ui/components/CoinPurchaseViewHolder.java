/*
 * Fills one coin pack row and reports taps on its panel. bind sets the coin text and icon. It
 * shows the price label only for a non-empty display price and the discount icon only for a
 * non-zero drawable id, then installs a click listener tied to the bound product. recycle runs as
 * the adapter recycles the row; it clears both icons and the listener until the next bind.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class CoinPurchaseViewHolder extends RecyclerView.ViewHolder
{
  private FrameLayout panel;
  private LabelView coinCountLabel;
  private ImageView coinIcon;
  private LabelView priceTagLabel;
  private ImageView discountTagIcon;

  public CoinPurchaseViewHolder(View view, Context context)
  {
    super(view);

    panel = (FrameLayout) view.findViewById(R.id.pnlItemHolder);
    coinCountLabel = (LabelView) view.findViewById(R.id.txtItemCoinCount);
    coinIcon = (ImageView) view.findViewById(R.id.imgItemCoinCount);
    priceTagLabel = (LabelView) view.findViewById(R.id.txtItemPriceTag);
    discountTagIcon = (ImageView) view.findViewById(R.id.imgItemDiscountTag);
  }

  public void bind(final CoinProduct product, final CoinItemListener listener)
  {
    coinCountLabel.setText(product.getCoinText());
    coinIcon.setImageResource(product.getIconRes());

    // Visibility is set in both branches because a reused row may still show the previous
    // product's label or badge.
    if(product.getDisplayPrice() != null && product.getDisplayPrice().length() > 0)
    {
      priceTagLabel.setVisibility(View.VISIBLE);
      priceTagLabel.setText(product.getDisplayPrice());
    }
    else
    {
      priceTagLabel.setVisibility(View.GONE);
    }

    if(product.getDiscountBadge() != 0)
    {
      discountTagIcon.setVisibility(View.VISIBLE);
      discountTagIcon.setImageResource(product.getDiscountBadge());
    }
    else
    {
      discountTagIcon.setVisibility(View.GONE);
    }

    // clear old listener
    panel.setOnClickListener(null);

    // set listener for new item
    panel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The listener is checked at tap time, so with a null listener the row ignores taps.
        if(listener != null)
        {
          listener.onItemClick(product);
        }
      }
    });
  }

  public void recycle()
  {
    if(coinIcon != null)
    {
      coinIcon.setImageBitmap(null);
    }

    if(discountTagIcon != null)
    {
      discountTagIcon.setImageBitmap(null);
    }

    if(panel != null)
    {
      panel.setOnClickListener(null);
    }
  }
}

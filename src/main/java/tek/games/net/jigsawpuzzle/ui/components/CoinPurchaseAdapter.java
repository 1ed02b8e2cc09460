/*
 * Lists coin packs in a RecyclerView with stable ids taken from each product id's hash. setItems
 * copies only the visible products into the adapter's own list, so hidden ones never get a row.
 * Each row is bound through CoinPurchaseViewHolder with the shared click listener. Rows being
 * recycled are cleared through the holder's recycle.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class CoinPurchaseAdapter extends RecyclerView.Adapter<CoinPurchaseViewHolder>
{
  private List<CoinProduct> items = new ArrayList<>();
  private Context context;
  private CoinItemListener listener;

  public CoinPurchaseAdapter(List<CoinProduct> items, Context context, CoinItemListener listener)
  {
    this.context = context;
    this.listener = listener;

    setItems(items);

    // Stable ids let the RecyclerView match rows to products by CoinProduct.getItemId rather than
    // by position.
    this.setHasStableIds(true);
  }

  public void setItems(List<CoinProduct> items)
  {
    // The internal list is rebuilt in place, and no change notification is sent from here.
    this.items.clear();
    for(CoinProduct item : items)
    {
      if(item.isVisible())
      {
        this.items.add(item);
      }
    }
  }

  @Override
  public int getItemCount()
  {
    return items != null ? items.size() : 0;
  }

  @Override
  public long getItemId(int position)
  {
    return items.get(position).getItemId();
  }

  @Override
  public CoinPurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View layout = LayoutInflater.from(context).inflate(R.layout.coin_purchase_item_layout, null);
    return new CoinPurchaseViewHolder(layout, context);
  }

  @Override
  public void onBindViewHolder(CoinPurchaseViewHolder holder, int position)
  {
    holder.bind(items.get(position), listener);
  }

  @Override
  public void onViewRecycled(CoinPurchaseViewHolder holder)
  {
    super.onViewRecycled(holder);

    holder.recycle();
  }
}

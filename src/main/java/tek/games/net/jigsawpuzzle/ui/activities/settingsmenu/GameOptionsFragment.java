/*
 * Builds and shows the in-game options popup, and turns each tapped entry into a MenuAction for
 * the host. onCreateView inflates the layout, and initViews wires a RecyclerView to a
 * MenuItemAdapter whose click callback is this fragment. showMenu rebuilds the items so toggle
 * entries show current state, then anchors the popup. onItemSelected hides the popup, updates any
 * toggle state and calls notifyMenuAction. That method forwards the action to the MenuListener
 * captured in onAttach and cleared in onDetach.
 */
package tek.games.net.jigsawpuzzle.ui.activities.settingsmenu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.SoundManager;
import app.util.AppUtils;
import app.util.PreferenceStore;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItem;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItemAdapter;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuItemClickListener;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuLayout;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuListener;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

public class GameOptionsFragment
		extends Fragment
		implements MenuItemClickListener
{
	/**
	 * Ghost-image and preview-window states live only in this fragment's memory, start off, and
	 * are flipped before the action is sent; magic zoom state is kept in PreferenceStore instead.
	 */
	private boolean				previewImageOn, ghostImageOn;
	private MenuListener		menuListener;
	private MenuLayout			menuLayout;
	private RecyclerView		itemsList;
	private MenuItemAdapter		adapter;

	public static GameOptionsFragment newInstance(boolean isPause)
	{
		return new GameOptionsFragment();
	}

	public GameOptionsFragment()
	{
		super();
		this.ghostImageOn = false;
		this.previewImageOn = false;
	}

	/**
	 * Three entries are toggles, built with on and off text and icons plus the current state, so
	 * with ghostImageOn false the ghost entry is built with state false; the other four carry a
	 * single text and icon. Magic zoom state is read from the store, defaulting to true when it
	 * was never saved.
	 */
	private ArrayList<MenuItem> buildMenuItems()
	{
		PreferenceStore settings = PreferenceStore.getInstance(getContext());
		boolean magicZoomOn = settings.getBoolean("isInGameMagicZoomOn", true);

		ArrayList<MenuItem> items = new ArrayList<>();
		items.add(new MenuItem(MenuAction.GHOST_IMAGE, R.string.ghost_image_on, R.drawable.ic_wallpaper_white_48dp,
							   R.string.ghost_image_off, R.drawable.ic_crop_din_white_48dp, ghostImageOn));
		items.add(new MenuItem(MenuAction.PREVIEW_IMAGE, R.string.preview_window_on, R.drawable.ic_photo_size_select_large_white_48dp,
							   R.string.preview_window_off, R.drawable.ic_no_photo_size_select_large_white_48dp,
							   previewImageOn));
		items.add(new MenuItem(MenuAction.MAGIC_ZOOM, R.string.magic_zoom_on, R.drawable.ic_magic_zoom_on_white_48dp,
							   R.string.magic_zoom_off, R.drawable.ic_magic_zoom_off_white_48dp, magicZoomOn));
		items.add(new MenuItem(MenuAction.SCATTER, R.string.scatter_pieces, R.drawable.ic_puzzle_bucket_white_48dp));
		items.add(new MenuItem(MenuAction.SWEEP, R.string.clean_board, R.drawable.ic_broom_alt_white_48dp));
		items.add(new MenuItem(MenuAction.BACKGROUND_IMAGE, R.string.board_background, R.drawable.ic_crop_original_white_48dp));
		items.add(new MenuItem(MenuAction.MUSIC_SOUND, R.string.background_music, R.drawable.ic_communication_1_white_48dp));
		if (!AppUtils.isProblematicDevice())
		{
			AppUtils.isEmulator();
		}
		return (items);
	}

	private void toggleAutoPlay()
	{
		notifyMenuAction(MenuAction.AUTO_PLAY, false);
	}

	private void toggleGhostImage()
	{
		ghostImageOn = !ghostImageOn;
		notifyMenuAction(MenuAction.GHOST_IMAGE, false);
	}

	/**
	 * Reads the saved flag (default true) and writes back its inverse as the string "true" or
	 * "false", so a first tap stores "false".
	 */
	private void toggleMagicZoom()
	{
		PreferenceStore settings = PreferenceStore.getInstance(getContext());
		boolean magicZoomOn = settings.getBoolean("isInGameMagicZoomOn", true);
		settings.putString("isInGameMagicZoomOn", String.valueOf(!magicZoomOn));
		notifyMenuAction(MenuAction.MAGIC_ZOOM, false);
	}

	private void togglePreviewImage()
	{
		previewImageOn = !previewImageOn;
		notifyMenuAction(MenuAction.PREVIEW_IMAGE, false);
	}

	private void toggleScatter()
	{
		notifyMenuAction(MenuAction.SCATTER, false);
	}

	private void toggleSweep()
	{
		notifyMenuAction(MenuAction.SWEEP, false);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		menuListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_game_options_menu, container, false);
		initViews(view);
		return (view);
	}

	/**
	 * Does nothing until onCreateView has run, since menuLayout and adapter are both set in
	 * initViews. Items are rebuilt on each show so toggle entries reflect state changed since the
	 * last show.
	 */
	public void showMenu(View anchor)
	{
		if (menuLayout != null)
		{
			adapter.setItems(buildMenuItems());
			menuLayout.showAnchoredTo(anchor, 75L, true, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Clears the preview flag without notifying the listener or playing a sound, so only the next
	 * menu build sees the change.
	 */
	public void resetPreviewState()
	{
		previewImageOn = false;
	}

	/**
	 * Must run after inflation; it assigns menuLayout, which showMenu and hideMenu check before
	 * use.
	 */
	private void initViews(View view)
	{
		menuLayout = view.findViewById(R.id.menuLayout);
		itemsList = view.findViewById(R.id.menuItemsList);
		CustomLinearLayoutManager layoutMgr = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		itemsList.setLayoutManager(layoutMgr);
		itemsList.setHasFixedSize(true);

		ArrayList<MenuItem> items = buildMenuItems();
		adapter = new MenuItemAdapter(items, getContext(), this);
		itemsList.setAdapter(adapter);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// A host that does not implement MenuListener leaves the listener null, so menu taps still
		// toggle local state but no action reaches the game.
		if (context instanceof MenuListener)
		{
			this.menuListener = (MenuListener) context;
		}
	}

	private void hideMenu(boolean animated, boolean withSound)
	{
		if (menuLayout != null)
		{
			menuLayout.hideMenu(animated, withSound);
		}
	}

	@Override
	public void onItemSelected(MenuItem menuItem)
	{
		// The popup closes, animated and silent, before any action runs; the click sound comes
		// from notifyMenuAction instead.
		hideMenu(true, false);
		switch (menuItem.getSource())
		{
			case GHOST_IMAGE:
			{
				toggleGhostImage();
				break;
			}
			case PREVIEW_IMAGE:
			{
				togglePreviewImage();
				break;
			}
			case SCATTER:
			{
				toggleScatter();
				break;
			}
			case SWEEP:
			{
				toggleSweep();
				break;
			}
			case MAGIC_ZOOM:
			{
				toggleMagicZoom();
				break;
			}
			case AUTO_PLAY:
			{
				toggleAutoPlay();
				break;
			}
			// These two entries carry no state here and are forwarded unchanged.
			case BACKGROUND_IMAGE:
			case MUSIC_SOUND:
			{
				notifyMenuAction(menuItem.getSource(), false);
				break;
			}
		}
	}

	/**
	 * Every call here passes false for fromPauseMenu, so each delivered action also plays
	 * "button_click". Nothing plays when there is no listener.
	 */
	private void notifyMenuAction(MenuAction gameMenuAction, boolean fromPauseMenu)
	{
		if (menuListener != null)
		{
			if (!fromPauseMenu)
			{
				playSound(50, "button_click");
			}
			menuListener.onMenuAction(gameMenuAction);
		}
	}

	/**
	 * The delay is passed straight to SoundManager; callers here use 50.
	 */
	private void playSound(long delay, final String name)
	{
		SoundManager.getInstance(getContext()).playSound(name, delay);
	}
}

/*
 * Shows an emoji keyboard that starts hidden. A six-cell tab grid picks a category, a ViewPager
 * shows that category's emoji grids page by page, and a row of indicator images marks the current
 * page. The outer selectedTab field is read by the tab click handler, the pager adapter and the
 * indicator builder, so changing it must be followed by notifying the pager and rebuilding the
 * indicators, as the tab listener does. Tapping an emoji records it through the
 * EmojiDashboardModel and, if an input target is set, inserts an emoji tag drawn as an image into
 * its EditText. The delete key removes one character or one whole tag before the cursor, and
 * repeats while held.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.talveren.asdk.core.ResourceIds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiPaletteView extends FrameLayout {
	/**
	 * Supplies the EditText that emoji taps write into and that the delete key edits.
	 */
	public interface PaletteInputTarget {
		public EditText getEditText();
		public boolean isEditing();
		public void onPaletteHidden();
	}
	
	/**
	 * Draws the category tabs; its selectedTab only affects drawing and is kept in step with the
	 * outer field by the tab click listener.
	 */
	public class PaletteTabAdapter extends BaseAdapter {
		private int selectedTab = 1;
		
		public void setSelectedTab(int selectedTab) {
			this.selectedTab = selectedTab;
		}
		
		@Override
		public int getCount() {
			// Fixed at six tabs, matching cases 0 to 5 in getView; any other index would get no
			// image.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ImageView imageView;
			
			if (convertView != null) {
				// findViewById on a view also matches the view itself, so a recycled cell, which
				// is the returned ImageView, finds itself here.
				imageView = (ImageView)convertView.findViewById(ResourceIds.getIdResId("gree_emoji_palette_tab_symbol"));
			} else {
				LayoutInflater layoutInflater = (LayoutInflater)EmojiPaletteView.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View mainView = layoutInflater.inflate(ResourceIds.getLayoutId("gree_emoji_palette_tab"), null);
				
				imageView = (ImageView)mainView.findViewById(ResourceIds.getIdResId("gree_emoji_palette_tab_symbol"));
				
				float density = parent.getContext().getResources().getDisplayMetrics().density;
				// 35 dp in pixels, e.g. 70 px square at density 2.0; set only on newly inflated
				// cells.
				int size = (int)(35 * density);
				imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			}

			int r, g, b;
			// The selected tab gets a light background and the others a dark one.
			if (index == selectedTab) {
				r = 241; g = 242; b = 243;
			} else {
				r = 60; g = 70; b = 80;
			}
			
			imageView.setBackgroundColor(Color.rgb(r, g, b));
			
			String imageName;
			switch (index) {
			case 0:
				imageName = index == selectedTab? "gree_btn_palette_recent_default" : "gree_btn_palette_recent_highlight";
				break;
			case 1:
				imageName = index == selectedTab? "gree_btn_palette_categories1_highlight" : "gree_btn_palette_categories1_default";
				break;
			case 2:
				imageName = index == selectedTab? "gree_btn_palette_categories2_highlight" : "gree_btn_palette_categories2_default";
				break;
			case 3:
				imageName = index == selectedTab? "gree_btn_palette_categories3_highlight" : "gree_btn_palette_categories3_default";
				break;
			case 4:
				imageName = index == selectedTab? "gree_btn_palette_categories4_highlight" : "gree_btn_palette_categories4_default";
				break;
			case 5:
				imageName = index == selectedTab? "gree_btn_palette_categories5_highlight" : "gree_btn_palette_categories5_default";
				break;
			default:
				return imageView;
			}
			
			imageView.setImageResource(ResourceIds.getDrawableId(imageName));
			
			return imageView;
		}
	}
	
	/**
	 * Pager Adapter: builds one emoji grid page per position.
	 */
	public class PalettePagerAdapter extends PagerAdapter {	
		@Override
		public int getCount() {
			// Depends on the outer selectedTab, so the count changes when a tab is clicked.
			return emojiRepository.getPageCount(selectedTab);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all
			// pages, which is how a tab switch brings in the new category's grids.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewPager pager = (ViewPager)container;
			
			LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			GridView view = (GridView)inflater.inflate(ResourceIds.getLayoutId("gree_emoji_palette_page"), null);
			
			// Each page gets its own adapter bound to the tab and page at build time; on a tab
			// change pages are rebuilt, not rebound.
			EmojiPageAdapter pageAdapter = new EmojiPageAdapter(getContext(), selectedTab, position, emojiRepository);
			view.setAdapter(pageAdapter);
			
			//Listener:
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
					EmojiPageAdapter pageAdapter = (EmojiPageAdapter)adapter.getAdapter();
					
					// Recents are recorded before the target and bitmap checks, so a tap counts
					// even when nothing is inserted.
					emojiRepository.addRecent(pageAdapter, selectedTab, position);
					
					if (inputTarget == null) {
						return;
					}

					Bitmap bitmap = (Bitmap)pageAdapter.getItem(position);
					if (bitmap == null) {
						return;
					}
					
					//Write the emoji tag:
					EditText editText = inputTarget.getEditText();
					// Expects the text to be a SpannableStringBuilder, as the default Editable
					// factory makes, and a cursor of zero or more; otherwise the cast or insert
					// throws.
					SpannableStringBuilder ssb = (SpannableStringBuilder)editText.getText();
					int cursor = editText.getSelectionStart();
					
					// The tag text stays in the content and the span below only changes how it is
					// drawn; e.g. id 12 gives <emoji id="12">, 15 characters.
					String tag = "<emoji id=\"" + pageAdapter.getItemId(position) + "\">";
					ssb.insert(cursor, tag);
					
					//Write the emoji image:
					
					//Scale the bitmap by the screen density.
					Matrix matrix = new Matrix();
					float mScale = getContext().getResources().getDisplayMetrics().density;
					matrix.postScale(mScale, mScale);
					// e.g. a 20x20 bitmap at density 1.5 becomes 30x30 before it is wrapped in the
					// span.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					
					// The span covers exactly the inserted tag, so the whole tag draws as one
					// image; EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the
					// image.
					ssb.setSpan(new ImageSpan(context, bitmap), cursor, cursor + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					editText.setText(ssb);
					// Puts the cursor just past the tag so the next emoji goes after this one.
					editText.setSelection(cursor+tag.length());					
					editText.invalidate();
				}
			});
			
			//Attach to a pager:
			pager.addView(view, 0);
			// The view itself is the key object, which isViewFromObject compares by identity and
			// destroyItem removes.
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View)object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
	}
	
	/**
	 * Delay before the first repeat and between repeats of the held delete key, giving one
	 * deletion per 100 ms.
	 */
	private static final int REPEAT_DELAY_MS = 100;
	
	private int selectedTab = 1;
	/**
	 * Index of the page whose indicator is drawn active; updated by onPageSelected and read by
	 * updatePageIndicators.
	 */
	private int selectedPage = 0;
	/**
	 * Set on delete key down and cleared on up or cancel; the repeat runnable checks it on each
	 * run.
	 */
	private boolean repeating;
	/**
	 * Created on the constructing thread, so repeat deletes run on that thread's looper.
	 */
	private Handler handler = new Handler();
	
	private EmojiDashboardModel emojiRepository;
	
	private PaletteInputTarget inputTarget;
	private Context context;
	
	public EmojiPaletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		//Inflate the general layout for the pop-up window:
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(ResourceIds.getLayoutId("gree_emoji_palette"), this);
		
		// The palette starts hidden.
		setVisibility(View.GONE);
		
		//Initialize the repository object:
		emojiRepository = new EmojiDashboardModel(context);
		
		//Set up the tab:
		GridView tabGrid = (GridView)findViewById(ResourceIds.getIdResId("gree_tab_group"));
		
		PaletteTabAdapter tabAdapter = new PaletteTabAdapter();
		
		tabGrid.setAdapter(tabAdapter);
		
		//TabGrid's event listener:
		tabGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
				// Both branches store the clicked index as the new category.
				if (index == 0) {
					selectedTab = 0;
				} else {
					selectedTab = index;
				}
				
				PaletteTabAdapter pageAdapter = (PaletteTabAdapter)adapter.getAdapter();
				// The tab adapter gets the same index so the highlight moves; notifying redraws
				// all six cells.
				pageAdapter.setSelectedTab(index);
				pageAdapter.notifyDataSetChanged();

				ViewPager pager = (ViewPager)findViewById(ResourceIds.getIdResId("gree_pager"));
				// Rebuilds every page for the new category (see getItemPosition), then returns to
				// the first page.
				pager.getAdapter().notifyDataSetChanged();
				pager.setCurrentItem(0);
				
				updatePageIndicators();
			}
		});

		//Set up the pager:
		ViewPager pager = (ViewPager)findViewById(ResourceIds.getIdResId("gree_pager"));
				
		//Pager adapter is what sets up the emoji page views themselves.
		PalettePagerAdapter adapter = new PalettePagerAdapter();		
		pager.setAdapter(adapter);

		//Keep the page indicators in step with the selected page.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				LinearLayout indicator = 
					(LinearLayout)findViewById(ResourceIds.getIdResId("gree_page_indicator"));
				
				// getChildAt returns null when no indicators exist, as for a one-page category,
				// hence the null checks.
				ImageView prevImage = (ImageView)indicator.getChildAt(selectedPage);
				if (prevImage != null) {
					prevImage.setImageResource(ResourceIds.getDrawableId("gree_emoji_palette_page_indicator"));
				}
				
				selectedPage = position;
				
				ImageView nextImage = (ImageView)indicator.getChildAt(selectedPage);
				if (nextImage != null) {
					nextImage.setImageResource(ResourceIds.getDrawableId("gree_emoji_palette_page_indicator_active"));
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int
					positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		pager.setCurrentItem(0);
		
		// Draws the indicators for the default tab 1 and page 0.
		updatePageIndicators();
		
		//The delete key:
		final Runnable repeatRunnable = new Runnable() {
		    public void run() {
                // ACTION_UP or ACTION_CANCEL clears this flag, so the next scheduled run ends the
                // repeat without removing the callback.
                if (!repeating)
                    return;
                
                // Only posted after an ACTION_DOWN that found a non-null target.
                EditText editText = inputTarget.getEditText();
                deleteBeforeCursor(editText);

                handler.postDelayed(this, REPEAT_DELAY_MS);
            }
		};
		
		Button deleteKey = (Button)findViewById(ResourceIds.getIdResId("gree_delete_key"));
		deleteKey.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, final MotionEvent event) {
				switch (event.getAction()) {
				// Deletes once at once, then starts the repeat; returning true claims the gesture
				// so the matching UP or CANCEL reaches this listener.
				case MotionEvent.ACTION_DOWN:
					if (inputTarget == null) {
						// Returning false declines the gesture, so no later events of this touch
						// arrive and no repeat starts.
						return false;
					}
					
                    EditText editText = inputTarget.getEditText();
                    deleteBeforeCursor(editText);

                    repeating = true;
                    
                    handler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
					
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A cancelled touch ends the repeat as a lifted finger does.
					repeating = false;
					
					return true;
				default:
					return false;
				}
			}
		});
	}
	
    /**
     * Removes the character before the cursor, or a whole emoji tag ending there, then writes the
     * text back and puts the cursor where the deletion began.
     */
    private void deleteBeforeCursor(EditText editText) {
    	int cursor = editText.getSelectionStart();
    	// Covers cursor 0 (nothing before it) and -1 (no selection).
    	if (cursor < 1) {
    		return;
    	}
    	
        Editable editable = editText.getText();
        
		if (editable.charAt(cursor-1) == '>') {
			//Does this end in <emoji id="###">?
			
			Pattern p = Pattern.compile("<emoji id=\"\\d+\">$");
			// The region ends at the cursor and, with default anchoring bounds, $ matches there,
			// so only a tag ending right before the cursor is found; e.g. ab<emoji id="12"> with
			// cursor 17 removes 2 to 17 and leaves the cursor at 2.
			Matcher m = p.matcher(editable);
			m.region(0, cursor);
			
			if (m.find()) {
				editable.delete(m.start(), m.end());

				editText.setText(editable);
				editText.setSelection(m.start());
				return;
			}
		}
		
		// Either no '>' before the cursor or a '>' that does not close a full tag: remove one
		// character.
		editable.delete(cursor-1, cursor);

		editText.setText(editable);
		editText.setSelection(cursor-1);
    }
    
	private void updatePageIndicators() {
		LinearLayout indicatorLayout = (LinearLayout)findViewById(ResourceIds.getIdResId("gree_page_indicator"));
		indicatorLayout.removeAllViews();
		
		// A single page gets no indicators; zero pages also leaves the row empty, since the loop
		// does not run.
		if (emojiRepository.getPageCount(selectedTab) == 1) {
			//No indicators needed if there's only one page.
			return;
		}
		
		for (int i = 0; i < emojiRepository.getPageCount(selectedTab); i++) {
			ImageView pageImage = new ImageView(context);
			pageImage.setImageResource(
					ResourceIds.getDrawableId(i == selectedPage? "gree_emoji_palette_page_indicator_active" : "gree_emoji_palette_page_indicator"));
			// Padding is in raw pixels, not scaled by density.
			pageImage.setPadding(10, 0, 10, 0);
			indicatorLayout.addView(pageImage);
		}		
	}
	
	/**
	 * May be null; then emoji taps still record recents but insert nothing, and the delete key
	 * ignores touches.
	 */
	public void setInputTarget(PaletteInputTarget inputTarget) {
		this.inputTarget = inputTarget;
	}

	public void refresh() {
		// Only asks the model to save recents; pages and indicators are not rebuilt.
		emojiRepository.saveRecent();
	}
}

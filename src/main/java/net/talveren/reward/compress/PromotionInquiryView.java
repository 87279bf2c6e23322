/*
 * Builds a vertical screen with two sections, each a 42 dp bar above a WebView: a promotion
 * section that is visible and an inquiry section whose bar starts hidden. makeLayout creates each
 * view, converts dp sizes to pixels, and stores every bar, spinner and WebView in inherited fields
 * (promotionLayout, loadpromotionProgress, promotionWebView, inquiryLayout, loadInquiryProgress,
 * inquiryWebView). Bar images come from Base64 PNG strings passed to Base64ImageDecoder. One
 * decoded background drawable is set on both bars.
 */
package net.talveren.reward.compress;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A final subclass that supplies only the layout; every field it assigns is declared further up
 * its class hierarchy.
 */
public final class PromotionInquiryView extends PromotionLayoutBase {

	/**
	 * Adds no setup of its own; the context goes straight to the superclass constructor.
	 */
	public PromotionInquiryView(Context context) {
		super(context);
	}

	/**
	 * Each call creates a new set of children and adds them to this view, and assigns the
	 * inherited fields to those new instances.
	 */
	@Override
	protected final void makeLayout(Context context) {
		// Holds the most recently decoded bar image, first for the promotion bar and then for the
		// inquiry bar.
		ImageView tmpDecodeImage = null;

		// Vertical orientation makes the order of the addView calls below the top-to-bottom order:
		// promotion bar, promotion WebView, inquiry bar, inquiry WebView.
		setOrientation(LinearLayout.VERTICAL);

		// Sizes are converted as (int)(dp * density + 0.5f), which rounds positive values to the
		// nearest pixel; at density 1.33 the 42 dp bar is 55.86 + 0.5 = 56.36, truncated to 56 px,
		// where plain truncation would give 55.
		final float scale = context.getResources().getDisplayMetrics().density;
		// This view fills its parent in both directions.
		this.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT));
		// Shared by both bars: full width and 42 dp tall, which is 84 px at density 2.0 (84.5
		// truncated).
		LinearLayout.LayoutParams bar_params = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        (int) (42 * scale + 0.5f));

		// The image box is 100 x 44 dp; at density 2.0 that is 200 x 88 px (200.5 and 88.5
		// truncated).
		int img_width = (int) (100 * scale + 0.5f);
		int img_height = (int) (44 * scale + 0.5f);

		// These wrap-content sizes are only a template that is copied into each spinner's
		// RelativeLayout params.
		LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.WRAP_CONTENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT);

		// Used for both WebViews, so each one asks for the full remaining width and height.
		LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.MATCH_PARENT);

		// The promotion bar is a RelativeLayout so the image can be pinned to the left and the
		// spinner to the right on the same row.
		promotionLayout = new RelativeLayout(context);
		promotionLayout.setBackgroundColor(Color.BLACK);
		// the bar background is shared by the promotion and inquiry bars
		ImageView barBackgroundImage = Base64ImageDecoder.decode(
		        context,
		        "iVBORw0KGgoAAAANSUhEUgAAAoAAAABYCAIAAADqXdEfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA61pVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYwIDYxLjEzNDc3NywgMjAxMC8wMi8xMi0xNzozMjowMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wUmlnaHRzPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvcmlnaHRzLyIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcFJpZ2h0czpNYXJrZWQ9IkZhbHNlIiB4bXBNTTpPcmlnaW5hbERvY3VtZW50SUQ9InV1aWQ6QTE0QkM0NUI3NkQzRTAxMTlCRURBOEI0MjM3MTZFRjEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MkIxQ0NBRENFQTkxMTFFMEJFQTg5NTZGMDYxMDhFNDgiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MkIxQ0NBREJFQTkxMTFFMEJFQTg5NTZGMDYxMDhFNDgiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNSBXaW5kb3dzIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6NDM2QThGMUI0REVBRTAxMUJFODlEOEQ2NDk4MDNFNzIiIHN0UmVmOmRvY3VtZW50SUQ9InV1aWQ6QTE0QkM0NUI3NkQzRTAxMTlCRURBOEI0MjM3MTZFRjEiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz4iuwtZAAABVklEQVR42uza0QmAMBBEQZX0X2CaWYs4FFxnSsjPY7mcSQ4A4F2XJwAAAQYAAQYABBgABBgAEGAAEGAAQIABQIABAAEGAAEGAAEGAAQYAAQYABBgABBgAECAAUCAAQABBgABBgABBgAEGAAEGAAQYAAQYABAgAFAgAEAAQYAAQaAf1lJvAIAWMAAIMAAgAADgAADAAIMAN/hFzQAWMAAIMAAgAADgAADAM+YQGABQwAAgwACDAA9HADBgALGAAEGAAQYADo4QYMABYwAAgwACDAANDDDRgALGAAEGAAQIABoIcbMABYwAAgwACAAANADzdgALCAAUCAAQABBoAebsAAYAEDgAADAAIMAD3cgAHAAgYAAQYABBgAergBA4AFDAACDAAIMAAIMAAw4BMWAFjAACDAAIAAA4AAAwADPmEBgAUMAAIMADxk7b29AgBYwADQ7xZgAHX2LTDxyfuBAAAAAElFTkSuQmCC");

		// The decoded ImageView serves only to carry its drawable and is not added to any parent;
		// the same drawable object later backs the inquiry bar too.
		promotionLayout
		        .setBackgroundDrawable(barBackgroundImage.getDrawable());

		// A small indeterminate spinner for the promotion bar, styled through the style attribute
		// instead of XML.
		loadpromotionProgress = new ProgressBar(context, null,
		        android.R.attr.progressBarStyleSmall);
		// Copies the wrap-content width and height into RelativeLayout params so that rules can be
		// added to them.
		RelativeLayout.LayoutParams progress_params = new RelativeLayout.LayoutParams(button_params);
		// A 10 dp right inset in pixels (20 at density 2.0), reused for both spinners; as padding,
		// it keeps the right-aligned spinner clear of the bar's edge.
		int right = (int) (10 * scale + 0.5f);
		loadpromotionProgress.setPadding(0, 0, right, 0);

		// The value 1 is a non-zero subject, and RelativeLayout treats these parent-relative rules
		// as on for any non-zero value, as it does for RelativeLayout.TRUE.
		progress_params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		progress_params
		        .addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

		// MULTIPLY scales each channel of the spinner drawable by the filter colour divided by
		// 255, so a white pixel becomes (0, 160, 220) and all red is removed.
		loadpromotionProgress.getIndeterminateDrawable().setColorFilter(
		        Color.rgb(0, 160, 220), PorterDuff.Mode.MULTIPLY);

		// Added first, so the promotion bar is the topmost child; its own children are attached
		// further down.
		this.addView(promotionLayout, bar_params);

		// Pins the image to the left edge and centres it vertically in the 42 dp bar; the same
		// params object is passed again for the inquiry bar's image.
		RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(img_width, img_height);
		image_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
		image_params.addRule(RelativeLayout.CENTER_VERTICAL, 1);

		// Decodes the promotion bar's image from an embedded Base64 PNG into a new ImageView.
		tmpDecodeImage = Base64ImageDecoder
		        .decode(context,
		                "iVBORw0KGgoAAAANSUhEUgAAAMgAAABYCAIAAAA/XC+KAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA61pVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYwIDYxLjEzNDc3NywgMjAxMC8wMi8xMi0xNzozMjowMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wUmlnaHRzPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvcmlnaHRzLyIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcFJpZ2h0czpNYXJrZWQ9IkZhbHNlIiB4bXBNTTpPcmlnaW5hbERvY3VtZW50SUQ9InV1aWQ6QTE0QkM0NUI3NkQzRTAxMTlCRURBOEI0MjM3MTZFRjEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MkIwM0M0MzlFQTkxMTFFMEJFQTg5NTZGMDYxMDhFNDgiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MkIwM0M0MzhFQTkxMTFFMEJFQTg5NTZGMDYxMDhFNDgiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNSBXaW5kb3dzIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6NDM2QThGMUI0REVBRTAxMUJFODlEOEQ2NDk4MDNFNzIiIHN0UmVmOmRvY3VtZW50SUQ9InV1aWQ6QTE0QkM0NUI3NkQzRTAxMTlCRURBOEI0MjM3MTZFRjEiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz4BahwqAAAKE0lEQVR42uxcW3AT5xXWSlrJ2LItG4wvjcHAlDBTiLlMS5M0YDJT2ocAnU5eOtOkkIE+NUnbJE8FmgBvSZuS9Cm03DzTzKTpFELykMyESGk6KcwkWFzaIEyw42DJXCTZlizr3m93HWt3Je2utCsLWeebfVjZu2fP7vn+c77/sstkMhkTgWA0zPQICEQsAhGLQMQiEIhYBCIWgYhFIBCxCEQsAhGLQCBiEYhYBCIWgUDEIhCxCEQsAoGIRSBiEYhYBAIRi0DEIhCxyocXP/Mf9wbouc97MHP2+tepofHffDo6NBnHfl+X49UHu9YuXEABIGKVDpBpl3vENRrmflhtJlwxlcDuzpWtrz7U5bRZKAxErOIQiqde+mzsT5du81XXyrGK4YtvOmVKxkyZNFj1+w3tv17TVu77hCcDd6LYcdotlCmrm1jgE1iFiHJkstpN5pzMhLyVRGXM9DTajm3uRn00vPi6fRFkyoG7Udm/QGhcbnNnw096mnF14kF1EAuxhJziw8lwWcrCFj42w3GLr4yINOilP8ygMjh9whsU9NzsnZrMfLLE/WbS4uPBrWdXL1KmNfOGR8ul4Ty3OWybuxr6Oh2q94KuDNqenptFvn9xQ0e5bZYAq+FyCpRCquB+gE9gFSKqyGwumeHIZAx0XPbm/4TKWLLwghHouRlKofgiTWJjzHkIjXLMb/AWG+h1rK9bp+DDdYVLCz3fWhaRhhFLyBOHL93hah9iCbowmscycCS7QBBeaG0wgnggKiWMZfCNlU+TYJWSAwxPO/7200mkTHDL9bfwP7f25E9ddm1lGrlQyIjY0inQC2Y/2raioKrDg7LrEwC5AqMcNkuwkTECx64G1v3DyymqRMbE1nEsYcyl3I+tHpwIxdO7XCNbzlz/aHRSuw+7XF9xrOKMLDBZbEU4AHrBYbYO193ybv6LFtFC4ACXqu38vdg5m2eu35iI5fXZpF+GwEb5bZYAvRkLQuq3n/pcvrBITjG6LFp4I8k4bLreDe9c2bJ/fbuqWAGljnuDvAPyI9e22nZ0N2xur8v6HIxfDMRPjUQQdQm90GFsMkEbqfrY15E/A7n80l4CbsRiDcWjT7m/PvvYciqFWvGUe4QL58wTZEvJUgrCC5FOxWH/1NAExDW0V0Fd5Qu/9PnYjFaThv/oQ209DmteWhw1tR2/PnnAExwKJ7+hoP3s1i4t/p3d2lnQGX/0wMWQiGEMMqjLP4UWqDrMAccULJeoxHtbsM09sXRRgWOVII+KUlTaKyNvGeWV401hbYd8kNv3/ON3FyJIuawSY+eKxi9/ukR47khsYJXTpvcuBHLAsqydnB6aoIyl/Wy74lCCEeCriTAekRdQ+kORFEdBEY4+3CYNrUqb7m219bUv0M8qsQOusehsLkQjcfun1E9D98VwlMNmuTNW2Vk12+IttkLp6vDluxy/pblKO6tmhrK6Gwxk1axNyUjEVLq2Mla1fIM0r5+nboyH0maTJcsJiPRnVzWV+6a02G+SNrqhSDr3LFkXLqPNsmqXLreHV20Zq9J47cpdWdaEWr93moL4l9NeW8OkVUwsbl45lBSPbuzorldW63OJd76aFP/sba0jYlUHPHenZelqh1TWVBCnhycGAjGpb/XUK6wOuHwR2RjHPRK8w5fvHPj8lslsL9a38XjajZtSw1IHq32qfjicNNzmPBfv4wlJPwtFsJnVtFjjxLXg8GRC4YD96xcrWyi0fMDtjyCP8rOlVhObJf3+B5xLG/I9aukfkOQefe9LVf/3r1us5KHU5onB8RNf3NZrs6Yy1kBQQg5ETuOJJ6+FlBux6iM+cOGWyiiM1SbuqIJY2sZVGE0TwExRk2blsDmviaXcC1MUllZx4Et6bAVOZyz8qi9Jf+KvDy7SzAGzbKS34GHaIcy2GWtznhNL/iy0E8tSaMRVc7TUT0dp3rfG+YsVDlNNooo11qbFde5bcfHog9Z7yRR9raLQ22L7w4YWYT2FsinZYCaq+ZPL1Tu2mxbbFczKbMINHK/TZk2XQk8gDm5pWa755ArHpg7JDNrBS+NFXWvfmmbxz3e+jnqCWYqL94sCkpxWNaYZYIzhNuc5sdAWD16eEMtPt29qx9JGDcSSH1MssWShemZV07dP38yu7sqkH/9w5Nrjy4telJwpw3xihSpSFQ+Q9rbaZZKrfzBUEU+cNvPbm9rEniB3glvFk6Ac3lVm8lvX0uQ51lgyNLPM9vskfajTI1NDk3H9N1LCAag4z6wSJUK2DunzuXM+leuqGy7+XjI5mqsSqO5J6O33SYezLdbd/xqtlDOvrG+BbM+OHrF1r10JyGYMawfVTSz0oSTjomareyyKcFbKn798vzW7rot/VQlEHw4niFjVB1kHDbF8/rz/5LXKiC1krL2rRf5Y2FCSKUVszQNiVYXGQhoo5MMTy+p7W0Qjy/zbV7s/GX3unH8uNdYsnr7fIVF+rN0TjBd0Jt9CP2NFVoUklj6N5d3eKZPP5cDT9zde3ab07sqRjQslC4v5lfiv/zew8u3Bk4Mq4wioUwcHbhvr8JGNraICzYktOKPqyTwDE4vFdJr4+FZs938Cw5Gk4c6hqwXVomV2GT788EPpxDD3xZEYn+0s25c4Hulo6HFkE5snMA1Kfeyfwg73W/rqcOxn3TL79jdHlA9Q8SeVcJqTH/x4iWy538GLgUNXRNPh6ZQpES3qEe1du2jf2jYlm6k4/+UVXTZLgNWQ8CN1vX518tDlCckroDoAMr2y3qk9HcKHvz+yaM+5QNYBC8uVxVQiFE8gWxRMGIyZewuoDE1i7+qmQ7Pjt5zYSu/5xAdu1cinHAybK/zVSsfPe+pfuDDefyOixw6KGkwhKqYi5+y2favu/S1tvzwf8MwupxE+n2S1mVLJme8piPkkvA6fM6sv6DnVQTX1dr+66czNaNYZq80TjD5/fuzIw50FR0RL+OwCY5E7I7NpsRU9455rs7K9QoTkyMaWcz9q1zLrmRdPLGv44rEOgVUldcpYXB2nS9/lYmY+psB9oOGbTXgjUsoqpEmcCweMeiBv/UAs/jix1T840V8bYsv44QZE94NH2/BMta+8E2oHzgIv9b/fJ5Dj5XVOSW9RseyiK4erX93WkUNKvQX9je+1SNKk1bbn375aGNlipqeny2QacufP3jA2ZeGFQL68rhm5qkw+XAwlIKWxjx3BExCumTVjw84DTtbwV1UJHLGi0WhZLzAcSb1wIXTmZn76/u47jcgWzSyFlohV6pAEdD1yhlhro1otbaBPJhOxdKP/xhTo5bQxUB4lC3wCESsPxhNpKny1gLle895kZapllT3h3hpuIBCIWAQiFoE0FoFAGYtAxCIQsQiksUhjEShjEYhYBCIWgUDEIpB4J1DGIhCIWAQiFoGIRSCQeCdQxiIQsQgEg0qh1+ulp0CgjEWoDvxfgAEAXMbTKucaHicAAAAASUVORK5CYII=");
		promotionLayout.addView(tmpDecodeImage, image_params);

		// The spinner is added after the image, so it draws on top wherever the two overlap.
		promotionLayout.addView(loadpromotionProgress, progress_params);

		// The content area under the promotion bar; this method gives it no URL and no settings.
		promotionWebView = new WebView(context);

		this.addView(promotionWebView, layout_params);

		// The inquiry bar repeats the promotion bar's structure, with its own background setup and
		// its own spinner.
		inquiryLayout = new RelativeLayout(context);
		inquiryLayout.setBackgroundColor(Color.rgb(238, 238, 238));
		// GONE hides the bar and takes away its height in the layout; only the bar is hidden, and
		// the inquiry WebView added below keeps the default visibility.
		inquiryLayout.setVisibility(View.GONE);

		inquiryLayout.setBackgroundDrawable(barBackgroundImage.getDrawable());
		// A second small spinner, created separately because one view can be attached to only one
		// parent.
		loadInquiryProgress = new ProgressBar(context, null,
		        android.R.attr.progressBarStyleSmall);

		// A new params object, so the rules below do not change the instance the promotion spinner
		// already holds.
		progress_params = new RelativeLayout.LayoutParams(button_params);
		loadInquiryProgress.setPadding(0, 0, right, 0);

		progress_params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		progress_params
		        .addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

		// Third child of the vertical layout, placed after the promotion WebView.
		this.addView(inquiryLayout, bar_params);

		// A separate decode rather than reusing the promotion ImageView, because addView rejects a
		// child that already has a parent.
		tmpDecodeImage = Base64ImageDecoder
		        .decode(context,
		                "iVBORw0KGgoAAAANSUhEUgAAAMgAAABYCAIAAAA/XC+KAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA61pVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYwIDYxLjEzNDc3NywgMjAxMC8wMi8xMi0xNzozMjowMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wUmlnaHRzPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvcmlnaHRzLyIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcFJpZ2h0czpNYXJrZWQ9IkZhbHNlIiB4bXBNTTpPcmlnaW5hbERvY3VtZW50SUQ9InV1aWQ6QTE0QkM0NUI3NkQzRTAxMTlCRURBOEI0MjM3MTZFRjEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MkIwM0M0MzlFQTkxMTFFMEJFQTg5NTZGMDYxMDhFNDgiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MkIwM0M0MzhFQTkxMTFFMEJFQTg5NTZGMDYxMDhFNDgiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNSBXaW5kb3dzIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6NDM2QThGMUI0REVBRTAxMUJFODlEOEQ2NDk4MDNFNzIiIHN0UmVmOmRvY3VtZW50SUQ9InV1aWQ6QTE0QkM0NUI3NkQzRTAxMTlCRURBOEI0MjM3MTZFRjEiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz4BahwqAAAKE0lEQVR42uxcW3AT5xXWSlrJ2LItG4wvjcHAlDBTiLlMS5M0YDJT2ocAnU5eOtOkkIE+NUnbJE8FmgBvSZuS9Cm03DzTzKTpFELykMyESGk6KcwkWFzaIEyw42DJXCTZlizr3m93HWt3Je2utCsLWeebfVjZu2fP7vn+c77/sstkMhkTgWA0zPQICEQsAhGLQMQiEIhYBCIWgYhFIBCxCEQsAhGLQCBiEYhYBCIWgUDEIhCxCEQsAoGIRSBiEYhYBAIRi0DEIhCxyocXP/Mf9wbouc97MHP2+tepofHffDo6NBnHfl+X49UHu9YuXEABIGKVDpBpl3vENRrmflhtJlwxlcDuzpWtrz7U5bRZKAxErOIQiqde+mzsT5du81XXyrGK4YtvOmVKxkyZNFj1+w3tv17TVu77hCcDd6LYcdotlCmrm1jgE1iFiHJkstpN5pzMhLyVRGXM9DTajm3uRn00vPi6fRFkyoG7Udm/QGhcbnNnw096mnF14kF1EAuxhJziw8lwWcrCFj42w3GLr4yINOilP8ygMjh9whsU9NzsnZrMfLLE/WbS4uPBrWdXL1KmNfOGR8ul4Ty3OWybuxr6Oh2q94KuDNqenptFvn9xQ0e5bZYAq+FyCpRCquB+gE9gFSKqyGwumeHIZAx0XPbm/4TKWLLwghHouRlKofgiTWJjzHkIjXLMb/AWG+h1rK9bp+DDdYVLCz3fWhaRhhFLyBOHL93hah9iCbowmscycCS7QBBeaG0wgnggKiWMZfCNlU+TYJWSAwxPO/7200mkTHDL9bfwP7f25E9ddm1lGrlQyIjY0inQC2Y/2raioKrDg7LrEwC5AqMcNkuwkTECx64G1v3DyymqRMbE1nEsYcyl3I+tHpwIxdO7XCNbzlz/aHRSuw+7XF9xrOKMLDBZbEU4AHrBYbYO193ybv6LFtFC4ACXqu38vdg5m2eu35iI5fXZpF+GwEb5bZYAvRkLQuq3n/pcvrBITjG6LFp4I8k4bLreDe9c2bJ/fbuqWAGljnuDvAPyI9e22nZ0N2xur8v6HIxfDMRPjUQQdQm90GFsMkEbqfrY15E/A7n80l4CbsRiDcWjT7m/PvvYciqFWvGUe4QL58wTZEvJUgrCC5FOxWH/1NAExDW0V0Fd5Qu/9PnYjFaThv/oQ209DmteWhw1tR2/PnnAExwKJ7+hoP3s1i4t/p3d2lnQGX/0wMWQiGEMMqjLP4UWqDrMAccULJeoxHtbsM09sXRRgWOVII+KUlTaKyNvGeWV401hbYd8kNv3/ON3FyJIuawSY+eKxi9/ukR47khsYJXTpvcuBHLAsqydnB6aoIyl/Wy74lCCEeCriTAekRdQ+kORFEdBEY4+3CYNrUqb7m219bUv0M8qsQOusehsLkQjcfun1E9D98VwlMNmuTNW2Vk12+IttkLp6vDluxy/pblKO6tmhrK6Gwxk1axNyUjEVLq2Mla1fIM0r5+nboyH0maTJcsJiPRnVzWV+6a02G+SNrqhSDr3LFkXLqPNsmqXLreHV20Zq9J47cpdWdaEWr93moL4l9NeW8OkVUwsbl45lBSPbuzorldW63OJd76aFP/sba0jYlUHPHenZelqh1TWVBCnhycGAjGpb/XUK6wOuHwR2RjHPRK8w5fvHPj8lslsL9a38XjajZtSw1IHq32qfjicNNzmPBfv4wlJPwtFsJnVtFjjxLXg8GRC4YD96xcrWyi0fMDtjyCP8rOlVhObJf3+B5xLG/I9aukfkOQefe9LVf/3r1us5KHU5onB8RNf3NZrs6Yy1kBQQg5ETuOJJ6+FlBux6iM+cOGWyiiM1SbuqIJY2sZVGE0TwExRk2blsDmviaXcC1MUllZx4Et6bAVOZyz8qi9Jf+KvDy7SzAGzbKS34GHaIcy2GWtznhNL/iy0E8tSaMRVc7TUT0dp3rfG+YsVDlNNooo11qbFde5bcfHog9Z7yRR9raLQ22L7w4YWYT2FsinZYCaq+ZPL1Tu2mxbbFczKbMINHK/TZk2XQk8gDm5pWa755ArHpg7JDNrBS+NFXWvfmmbxz3e+jnqCWYqL94sCkpxWNaYZYIzhNuc5sdAWD16eEMtPt29qx9JGDcSSH1MssWShemZV07dP38yu7sqkH/9w5Nrjy4telJwpw3xihSpSFQ+Q9rbaZZKrfzBUEU+cNvPbm9rEniB3glvFk6Ac3lVm8lvX0uQ51lgyNLPM9vskfajTI1NDk3H9N1LCAag4z6wSJUK2DunzuXM+leuqGy7+XjI5mqsSqO5J6O33SYezLdbd/xqtlDOvrG+BbM+OHrF1r10JyGYMawfVTSz0oSTjomareyyKcFbKn798vzW7rot/VQlEHw4niFjVB1kHDbF8/rz/5LXKiC1krL2rRf5Y2FCSKUVszQNiVYXGQhoo5MMTy+p7W0Qjy/zbV7s/GX3unH8uNdYsnr7fIVF+rN0TjBd0Jt9CP2NFVoUklj6N5d3eKZPP5cDT9zde3ab07sqRjQslC4v5lfiv/zew8u3Bk4Mq4wioUwcHbhvr8JGNraICzYktOKPqyTwDE4vFdJr4+FZs938Cw5Gk4c6hqwXVomV2GT788EPpxDD3xZEYn+0s25c4Hulo6HFkE5snMA1Kfeyfwg73W/rqcOxn3TL79jdHlA9Q8SeVcJqTH/x4iWy538GLgUNXRNPh6ZQpES3qEe1du2jf2jYlm6k4/+UVXTZLgNWQ8CN1vX518tDlCckroDoAMr2y3qk9HcKHvz+yaM+5QNYBC8uVxVQiFE8gWxRMGIyZewuoDE1i7+qmQ7Pjt5zYSu/5xAdu1cinHAybK/zVSsfPe+pfuDDefyOixw6KGkwhKqYi5+y2favu/S1tvzwf8MwupxE+n2S1mVLJme8piPkkvA6fM6sv6DnVQTX1dr+66czNaNYZq80TjD5/fuzIw50FR0RL+OwCY5E7I7NpsRU9455rs7K9QoTkyMaWcz9q1zLrmRdPLGv44rEOgVUldcpYXB2nS9/lYmY+psB9oOGbTXgjUsoqpEmcCweMeiBv/UAs/jix1T840V8bYsv44QZE94NH2/BMta+8E2oHzgIv9b/fJ5Dj5XVOSW9RseyiK4erX93WkUNKvQX9je+1SNKk1bbn375aGNlipqeny2QacufP3jA2ZeGFQL68rhm5qkw+XAwlIKWxjx3BExCumTVjw84DTtbwV1UJHLGi0WhZLzAcSb1wIXTmZn76/u47jcgWzSyFlohV6pAEdD1yhlhro1otbaBPJhOxdKP/xhTo5bQxUB4lC3wCESsPxhNpKny1gLle895kZapllT3h3hpuIBCIWAQiFoE0FoFAGYtAxCIQsQiksUhjEShjEYhYBCIWgUDEIpB4J1DGIhCIWAQiFoGIRSCQeCdQxiIQsQgEg0qh1+ulp0CgjEWoDvxfgAEAXMbTKucaHicAAAAASUVORK5CYII=");
		inquiryLayout.addView(tmpDecodeImage, image_params);

		// Added after the image, so this spinner also draws above it.
		inquiryLayout.addView(loadInquiryProgress, progress_params);

		// The last child is the content area under the inquiry bar, sized by the shared full-size
		// params.
		inquiryWebView = new WebView(context);
		this.addView(inquiryWebView, layout_params);
	}
}

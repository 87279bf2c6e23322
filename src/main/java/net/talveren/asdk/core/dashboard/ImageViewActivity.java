/*
 * Full-screen photo viewer that reads a JSON parameter string from the launching intent and shows
 * either a window of album photos or the images attached to a single mood entry. onCreate parses
 * the parameters and sends one request, and parseAlbumResponse or parseMoodResponse fills the
 * photos list and adds page views to the flipper. Touch events go through the gesture detector,
 * whose fling callback walks the album by moving currentIndex in the photos list and flipperChild
 * around a ring of at most ten reused views. At either end of the loaded window it fetches a
 * further page of up to 100 photos through PageLoadHandler. A tap toggles an overlay with counts
 * and a like checkbox whose changes send like or unlike requests, and the edit menu and permalink
 * icons finish the activity with a result for the caller.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Map;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.endpoint.LikeEndpoint;
import net.talveren.asdk.core.endpoint.MoodEndpoint;
import net.talveren.asdk.core.endpoint.PhotoEndpoint;
import net.talveren.asdk.core.endpoint.ServerConfig;
import net.talveren.asdk.core.request.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the gesture listener itself, so flipper touches routed through gestures arrive in
 * onScroll, onScale, onFling and onSingleTapUp.
 */
public class ImageViewActivity extends Activity implements
  TouchGestureDetector.TouchGestureListener {
  private static final String TAG = "ImageViewActivity";

  /**
   * Menu id of the edit item, which onPrepareOptionsMenu adds only for editable albums.
   */
  private static final int MENU_ITEM_EDIT = Menu.FIRST;

  private static final String TYPE_ALBUM = "album";

  private static final String TYPE_MOOD = "mood";

  /**
   * Number of page views created for an album, which the flipper reuses in a ring; it is also the
   * default of pageCount.
   */
  private static final int PRELOAD_COUNT = 10;

  /**
   * Photos per album request; for a larger album the first request is centred so the starting
   * photo lands at index 49 of the window.
   */
  private static final int PAGE_FETCH_SIZE = 100;

  /**
   * Factor for one press of the zoom-in button; zoom-out uses its inverse, about 0.833, so one
   * press of each returns to the same scale.
   */
  private static final float ZOOM_IN_FACTOR = 1.2f;

  /**
   * A view whose scale is at most this is refitted on each global layout, so a zoom of 1.1 or less
   * is dropped while a larger one survives.
   */
  private static final float ZOOM_RESET_THRESHOLD = 1.1f;

  /**
   * Counts at or above this value are shown as 999+ by updateLikeCounts.
   */
  private static final int LIKE_COUNT_CAP = 1000;

  private ServerConfig serverConfig = null;

  private PhotoEndpoint albumLoader = null;

  private MoodEndpoint moodLoader = null;

  private LikeEndpoint likeApi = null;

  private TouchGestureDetector gestures = null;

  private DashboardViewFlipper flipper = null;

  private ZoomControls zoomControls = null;

  /**
   * Number of flipper children used as a ring by advanceFlipperIndex and retreatFlipperIndex; set
   * to min(entries, 10) for albums and left at 10 for moods.
   */
  private int pageCount = PRELOAD_COUNT;

  /**
   * Position of the shown photo inside photos, not inside the album; it briefly equals
   * photos.size() or -1 while a blank page waits for the next or previous fetch, and prependPhotos
   * shifts it by the number of entries added.
   */
  private int currentIndex = 0;

  /**
   * Index of the displayed flipper child; currentView reads this child, so it has to move together
   * with currentIndex.
   */
  private int flipperChild = 0;

  /**
   * Zero-based album position from the parameters; the photo at that position gets sequenceNumber
   * sequenceIndex + 1.
   */
  private int sequenceIndex = -1;

  /**
   * Total photos in the album; moveForward requests nothing more once the last loaded photo's
   * sequenceNumber reaches it.
   */
  private int sequenceCount = -1;

  /**
   * Count of album photos before the first entry of photos, so photos.get(0).sequenceNumber is
   * windowOffset + 1 after each album load or prepend; zero means the window starts at the album's
   * beginning, and it stays -1 for moods.
   */
  private int windowOffset = -1;

  // Overlay layout components.
  private FrameLayout overlayTop = null;

  private TextView indexText = null;

  private Button closeButton = null;

  private LinearLayout overlayBottom = null;

  private LinearLayout titleLayout = null;

  private TextView titleText = null;

  private TextView bodyText = null;

  private TextView likeCountText = null;

  private TextView commentCountText = null;

  private ImageView commentIcon = null;

  private CheckBox likeCheckBox = null;

  private ProgressBar loadingIndicator = null;

  // Viewer data.
  private String userId = null;

  private String type = null;

  private String albumId = null;

  private String moodId = null;

  /**
   * Read only for albums, where it decides whether the edit menu item appears.
   */
  private boolean editable = false;

  /**
   * Loaded window ordered by sequenceNumber; it stays null until the first response is parsed,
   * which showOverlay checks before touching it.
   */
  private ArrayList<Photo> photos = null;

  private boolean overlayVisible = false;

  /**
   * Set when a next-page PageLoadHandler handles its message and cleared when its response is
   * handled, so a second handler for the same direction sends no request meanwhile.
   */
  private boolean loadingNext = false;

  private boolean loadingPrevious = false;

  /**
   * Shared monitor for goToAdjacentPage and the page load callbacks, so a response does not edit
   * photos or currentIndex in the middle of a move.
   */
  private Object lock = new Object();

  /**
   * Blank view shown past the end of the window while the next page loads; the success callback
   * fills it with the photo now at currentIndex, and showLoadError cancels it and steps back.
   */
  private OnlineImageView pendingNextView = null;

  private OnlineImageView pendingPreviousView = null;

  /**
   * Attached to the like checkbox only through setLikeCheckedSilently, so the checkbox has no
   * listener until the overlay is first filled.
   */
  private LikeToggleListener likeToggleListener = new LikeToggleListener();

  private PermalinkClickListener clickListener = new PermalinkClickListener();

  /**
   * Cleared by onPause, onStop and onDestroy and set again by onResume; showMessageAndExit builds
   * no dialog while it is false.
   */
  private boolean resumed = true;

  @Override
  public void onScaleBegin(float scaleFactor, float fx, float fy) {
  }

  /**
   * Pans the current view and consumes the gesture; with no child at flipperChild yet, as before
   * the first response, nothing moves.
   */
  @Override
  public boolean onScroll(float distanceX, float distanceY) {
    OnlineImageView view = currentView();
    if (view != null) {
      view.panBy(-distanceX, -distanceY);
    }
    return true;
  }

  /**
   * Toggles the overlay; showOverlay can refuse, in which case overlayVisible stays false and the
   * next tap tries again.
   */
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    if (!overlayVisible) {
      showOverlay();
    } else {
      hideOverlay();
    }
    return false;
  }

  /**
   * Applies each pinch step to the current view; onScaleBegin and onScaleEnd do nothing.
   */
  @Override
  public void onScale(float scaleFactor, float fx, float fy) {
    OnlineImageView view = currentView();
    if (view != null) {
      view.zoomBy(scaleFactor);
    }
  }

  /**
   * Turns a horizontal fling into a page move, returning false to leave a gesture unhandled.
   * Example: velocityX -800 with velocityY 200 moves forward, while velocityX 200 with velocityY
   * -800 is left to the view.
   */
  @Override
  public boolean onFling(float velocityX, float velocityY) {
    // Skip scrolling if we're in mood mode.
    if (type.equals(TYPE_MOOD)) {
      return false;
    }

    // If the x-axis motion dominates, fall through and allow flipping the page.
    // If the y-axis motion dominates, pass on this gesture to the view.
    if (Math.abs(velocityY) > Math.abs(velocityX)) {
      return false;
    }

    // When both velocities are exactly zero no page moves, yet the fling is still reported as
    // handled.
    if (velocityX < 0.0f) {
      // Swipe to the left shows the next photo.
      goToAdjacentPage(true);
    } else if (velocityX > 0.0f) {
      // Swipe to the right shows the previous photo.
      goToAdjacentPage(false);
    }
    return true;
  }

  @Override
  public void onScaleEnd(float scaleFactor, float fx, float fy) {
  }

  /**
   * Refits the current photo when the new configuration is portrait or landscape so it fills the
   * rotated view; any other orientation value leaves it as it is.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    switch (newConfig.orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
      case Configuration.ORIENTATION_LANDSCAPE:
        OnlineImageView view = currentView();
        if (view != null) {
          view.resetFit();
        }
        break;
    }
  }

  /**
   * Views and listeners are bound before any request goes out, because showLoading and the
   * response parsers use loadingIndicator, flipper and the overlay views.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A window feature can only be requested before content is added, so this must precede
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(ResourceIds.getLayoutId("gree_image_view"));

    serverConfig = new ServerConfig();
    albumLoader = new PhotoEndpoint(serverConfig);
    moodLoader = new MoodEndpoint(serverConfig);
    likeApi = new LikeEndpoint(serverConfig);

    // The detector drives this activity's gesture callbacks; the flipper's touch listener below
    // forwards each event to it.
    gestures = TouchGestureDetector.create(getApplicationContext(), this);

    // Disable any transition animation early on.
    flipper = (DashboardViewFlipper)findViewById(ResourceIds.getIdResId("gree_image_flipper"));
    flipper.setInAnimation(null);
    flipper.setOutAnimation(null);
    // Returning true claims the touch stream, so later events of the same gesture keep reaching
    // this listener and the detector.
    flipper.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent e) {
        gestures.onTouchEvent(e);
        return true;
      }
    });

    // The zoom control buttons are only used when pinch zoom is not supported.
    zoomControls =
      (ZoomControls)findViewById(ResourceIds.getIdResId("gree_image_zoom_controlls"));
    // With pinch support the buttons are hidden; otherwise they scale the current view by 1.2 or
    // 1/1.2 per press, doing nothing while no page view exists.
    if (gestures.supportsScale()) {
      // Hide and disable the zoom control buttons.
      zoomControls.setVisibility(View.GONE);
    }
    else {
      // Enable the zoom control buttons.
      zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          OnlineImageView view = currentView();
          if (view != null) {
            view.zoomBy(ZOOM_IN_FACTOR);
          }
        }
      });
      zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          OnlineImageView view = currentView();
          if (view != null) {
            view.zoomBy(1.0f / ZOOM_IN_FACTOR);
          }
        }
      });
    }

    // Both overlay halves start hidden; a single tap shows them through showOverlay.
    overlayTop =
      (FrameLayout)findViewById(ResourceIds.getIdResId("gree_overlay_top_layout"));
    overlayTop.setVisibility(View.GONE);

    indexText = (TextView)findViewById(ResourceIds.getIdResId("gree_overlay_index"));

    closeButton = (Button)findViewById(ResourceIds.getIdResId("gree_overlay_close"));
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    overlayBottom = (LinearLayout)findViewById(ResourceIds.getIdResId("gree_overlay_bottom_layout")
      );
    overlayBottom.setVisibility(View.GONE);

    titleLayout = (LinearLayout)findViewById(ResourceIds.getIdResId("gree_overlay_title_layout"));
    titleText = (TextView)findViewById(ResourceIds.getIdResId("gree_overlay_title"));

    loadingIndicator = (ProgressBar)findViewById(ResourceIds.getIdResId("gree_loading_indicator"));
    Drawable indicator =
      ResourcesCompat.getDrawable(getResources(), ResourceIds.getDrawableId("gree_spinner"), null);
    loadingIndicator.setIndeterminateDrawable(indicator);
    loadingIndicator.setVisibility(View.GONE);

    bodyText = (TextView)findViewById(ResourceIds.getIdResId("gree_overlay_text"));
    // Every icon and count view shares clickListener, so tapping any of them finishes the activity
    // with a stream permalink for the current photo.
    ImageView like = (ImageView)findViewById(ResourceIds.getIdResId("gree_overlay_icon_like"));
    like.setOnClickListener(clickListener);
    ImageView comment =
      (ImageView)findViewById(ResourceIds.getIdResId("gree_overlay_icon_comment"));
    comment.setOnClickListener(clickListener);
    likeCountText = (TextView)findViewById(ResourceIds.getIdResId("gree_overlay_like_count"));
    likeCountText.setOnClickListener(clickListener);
    commentCountText =
      (TextView)findViewById(ResourceIds.getIdResId("gree_overlay_comment_count"));
    commentCountText.setOnClickListener(clickListener);
    commentIcon = (ImageView)findViewById(ResourceIds.getIdResId("gree_overlay_comment"));
    commentIcon.setOnClickListener(clickListener);

    // The checkbox gets its listener only later, inside setLikeCheckedSilently.
    likeCheckBox = (CheckBox)findViewById(ResourceIds.getIdResId("gree_overlay_like"));

    // Retrieve the parameters and make requests.
    Intent intent = getIntent();
    // With no intent nothing is requested and the spinner never appears; a parameter string that
    // fails to parse shows the download error dialog.
    if (intent != null) {
      showLoading();

      String param = intent.getStringExtra("params");
      try {
        JSONObject json = new JSONObject(param);
        type = json.getString("type");
        userId = json.getString("user_id");

        // Any type other than album or mood sends no request and leaves the spinner running.
        if (type.equals(TYPE_ALBUM)) {
          albumId = json.getString("album_id");
          editable = json.getBoolean("is_editable");
          sequenceIndex = json.getInt("sequence_index");
          sequenceCount = json.getInt("sequence_count");

          currentIndex = sequenceIndex;

          // Try to start the fetched window about half a page before the current photo.
          int offset = 0;
          // Worked example with 300 photos and sequenceIndex 120: 120 - 49 = 71 is not negative,
          // so offset is 71 and currentIndex 49, the request covers album positions 71 to 170, and
          // the photo at index 49 has sequenceNumber 121. With 80 photos, or with sequenceIndex 30
          // of 300, offset stays 0 and currentIndex equals sequenceIndex.
          if (sequenceCount <= PAGE_FETCH_SIZE) {
            // Start from the index 0.
            currentIndex = sequenceIndex;
          } else if (sequenceIndex - ((PAGE_FETCH_SIZE - 1) / 2) >= 0) {
            // Start from the middle - delta.
            offset = sequenceIndex - ((PAGE_FETCH_SIZE - 1) / 2);
            currentIndex = sequenceIndex - offset;
          } else {
            // Otherwise start from the zero point.
            currentIndex = sequenceIndex;
          }

          // Must be set before the response arrives, since parseAlbumResponse numbers the photos
          // from it.
          windowOffset = offset;

          // Enqueue the initial request.
          requestAlbum(userId, albumId, offset, PAGE_FETCH_SIZE);
        } else if (type.equals(TYPE_MOOD)) {
          moodId = json.getString("mood_id");
          requestMood(userId, moodId);
        }
      } catch (JSONException e) {
        Logger.printStackTrace(TAG, e);
        showDownloadError();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    resumed = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    resumed = false;
  }

  /**
   * The menu is cleared and rebuilt on each opening, so the edit item follows the current type and
   * editable flag.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    menu.clear();
    if (type.equals(TYPE_ALBUM) && editable) {
      menu.add(0, MENU_ITEM_EDIT, 0,
        ResourceIds.getStringId("gree_image_view_menu_edit")).setIcon(ResourceIds.getDrawableId("gree_ic_menu_edit"));
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The edit item hands the current photo's id and the owner's user id back to the caller as a
   * result and closes the viewer; if the JSON cannot be built the viewer stays open.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_ITEM_EDIT:
        Photo photo = currentPhoto();
        try {
          JSONObject json = new JSONObject();
          json.put("owner_id", userId);
          json.put("photo_id", photo.photoId);

          Intent intent = new Intent();
          intent.putExtra("view", "photoalbum_editphoto");
          intent.putExtra("params", json.toString());
          setResult(RESULT_OK, intent);
          finish();
        } catch (JSONException e) {
          Logger.printStackTrace(TAG, e);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  // Returns the stream permalink of the current photo to the caller.
  private void returnStreamPermalink() {
    // The urn order differs by type: album urns put the photo id before the user id, mood urns the
    // user id before the id, which for moods is the entry id shared by all its images.
    Photo photo = currentPhoto();

    JSONObject json = new JSONObject();
    try {
      if (type.equals(TYPE_ALBUM)) {
        String urn = "urn:gree:photo:" + photo.photoId + '_' + userId;
        json.put("urn", urn);
      } else if (type.equals(TYPE_MOOD)) {
        String urn = "mood:md:" + userId + '_' + photo.photoId;
        json.put("urn", urn);
      }

      Intent intent = new Intent();
      intent.putExtra("view", "stream_permalink");
      intent.putExtra("params", json.toString());
      setResult(RESULT_OK, intent);
      finish();
    } catch (JSONException e) {
      Logger.printStackTrace(TAG, e);
    }
  }

  /**
   * Shows a one-button dialog whose OK finishes the activity; when the activity is not resumed it
   * returns at once, so neither the dialog nor the finish happens.
   */
  private void showMessageAndExit(int stringId) {
    if (!resumed) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(stringId);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    });
    builder.create().show();
  }

  /**
   * Adds a next-page response after the last loaded photo, numbering from offset + 1. offset is
   * the last sequenceNumber at request time, so a response arriving after the list already grew
   * past it is dropped: with the last photo at 171 and offset 171 the entries become 172, 173 and
   * on, but if an append already reached 271 the same response is ignored.
   */
  private void appendPhotos(int offset, String response) throws JSONException {
    Photo last = photos.get(photos.size() - 1);
    JSONObject json = new JSONObject(response);
    JSONArray entries = json.getJSONArray("entry");
    int index = offset + 1;
    // Ignore the response when it does not extend the current list.
    if (index <= last.sequenceNumber) {
      return;
    }
    for (int i = 0; i < entries.length(); ++i) {
      JSONObject entry = entries.getJSONObject(i);
      photos.add(parsePhoto(index, entry));
      index += 1;
    }
  }

  /**
   * Sends one album page request in a given direction when its message is handled, then merges the
   * response into photos and fills any blank view the user is waiting on. Each move that needs
   * data creates a new instance and posts an empty message to it.
   */
  private class PageLoadHandler extends Handler {
    public static final int DIRECTION_NEXT = 0;

    public static final int DIRECTION_PREVIOUS = 1;

    private int direction = -1;

    private int startIndex = 0;

    private int count = PAGE_FETCH_SIZE;

    public PageLoadHandler(int direction, int startIndex, int count) {
      this.direction = direction;
      this.startIndex = startIndex;
      this.count = count;
    }

    /**
     * Clears the direction's loading flag and, when the user sits on a blank page, cancels it and
     * steps one page back onto a loaded photo before showing the error dialog, whose OK only
     * closes it.
     */
    private void showLoadError() {
      switch (direction) {
        case DIRECTION_NEXT:
          loadingNext = false;
          if (pendingNextView != null) {
            pendingNextView.cancelLoading();
            moveToPreviousPage();
            pendingNextView = null;
          }
          break;
        case DIRECTION_PREVIOUS:
          loadingPrevious = false;
          if (pendingPreviousView != null) {
            pendingPreviousView.cancelLoading();
            moveToNextPage();
            pendingPreviousView = null;
          }
          break;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewActivity.this);
      builder.setMessage(ResourceIds.getStringId("gree_image_view_failed_to_download_the_photo"));
      builder.setPositiveButton(android.R.string.ok, null);
      builder.create().show();
    }

    /**
     * Skips the request when a load in the same direction is already running; the flag is cleared
     * only by the success path or showLoadError.
     */
    @Override
    public void handleMessage(Message message) {
      switch (direction) {
        case DIRECTION_NEXT:
          if (loadingNext) {
            return;
          } else {
            loadingNext = true;
          }
          break;
        case DIRECTION_PREVIOUS:
          if (loadingPrevious) {
            return;
          } else {
            loadingPrevious = true;
          }
          break;
      }
      albumLoader.loadAlbumPhotos(userId, albumId, startIndex, count, new ResponseCallback() {
        @Override
        public void onSuccess(int statusCode, Map headers, Object body) {
          // Held so that the list and currentIndex do not change while goToAdjacentPage is moving.
          synchronized (lock) {
            try {
              switch (direction) {
                case DIRECTION_NEXT:
                  appendPhotos(startIndex, (String)body);
                  loadingNext = false;
                  // View is blank when user already clicks the next button.
                  if (pendingNextView != null) {
                    // currentIndex already points one past the old end, which after the append is
                    // the first new photo.
                    Photo photo = currentPhoto();
                    pendingNextView.setImageUrl(photo.imageUrl);
                    pendingNextView = null;
                  }
                  break;
                case DIRECTION_PREVIOUS:
                  // prependPhotos moves currentIndex from -1 to the last new entry, the photo just
                  // before the old first one, so the blank view gets that image.
                  prependPhotos(startIndex, (String)body);
                  loadingPrevious = false;
                  // View is blank when user already moved back.
                  if (pendingPreviousView != null) {
                    Photo photo = currentPhoto();
                    pendingPreviousView.setImageUrl(photo.imageUrl);
                    pendingPreviousView = null;
                  }
                  break;
              }
            } catch (JSONException e) {
              Logger.printStackTrace(TAG, e);
              // A malformed response takes the same path as a failed request, including stepping
              // back from a blank page.
              showLoadError();
            }
          }
        }

        @Override
        public void onFailure(int statusCode, Map headers, String body) {
          synchronized (lock) {
            showLoadError();
          }
        }
      });
    }
  }

  // Serializes page moves with the page load callbacks.
  private void goToAdjacentPage(boolean forward) {
    synchronized (lock) {
      if (forward) {
        moveForward();
      } else {
        moveBackward();
      }
    }
  }

  /**
   * Initial album load; success builds photos from scratch through parseAlbumResponse, and any
   * failure shows the download error, which ends the viewer once OK is pressed.
   */
  private void requestAlbum(String userId, String albumId, int offset, int count) {
    albumLoader.loadAlbumPhotos(userId, albumId, offset, count, new ResponseCallback() {
      @Override
      public void onSuccess(int statusCode, Map headers, Object body) {
        parseAlbumResponse((String)body);
      }

      @Override
      public void onFailure(int statusCode, Map headers, String body) {
        showDownloadError();
      }
    });
  }

  /**
   * Initial mood load, handled like requestAlbum but parsed by parseMoodResponse.
   */
  private void requestMood(String userId, String moodId) {
    moodLoader.loadEntries(userId, moodId, new ResponseCallback() {
      @Override
      public void onSuccess(int statusCode, Map headers, Object body) {
        parseMoodResponse((String)body);
      }

      @Override
      public void onFailure(int statusCode, Map headers, String body) {
        showDownloadError();
      }
    });
  }

  // Convenience for making like requests.
  private void likeAlbumPhoto(final Photo photo) {
    // Marking the photo busy keeps updateLikeButton from re-enabling the checkbox until the
    // request ends. Success raises the count by one and sets liked; failure unchecks the box
    // without firing the listener. Both paths refresh the overlay from currentPhoto(), which is a
    // different photo if the user has moved meanwhile.
    photo.busy = true;
    likeApi.createPhotoLike(userId, photo.photoId, new ResponseCallback() {
      @Override
      public void onSuccess(int statusCode, Map headers, Object body) {
        photo.liked = true;
        photo.likeCount += 1;
        photo.busy = false;
        updateLikeCounts();
        updateLikeButton();
      }

      @Override
      public void onFailure(int statusCode, Map headers, String body) {
        photo.busy = false;
        setLikeCheckedSilently(false);
        updateLikeButton();
        Toast.makeText(ImageViewActivity.this,
            ResourceIds.getStringId("gree_image_view_failed_to_like_the_photo"),
            Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void likeMoodPhoto(final Photo photo) {
    // Same flow as likeAlbumPhoto, but the request names the mood entry rather than a photo, while
    // only this Photo's flag and count change locally.
    photo.busy = true;
    likeApi.createMoodLike(userId, moodId, new ResponseCallback() {
      @Override
      public void onSuccess(int statusCode, Map headers, Object body) {
        photo.liked = true;
        photo.likeCount += 1;
        photo.busy = false;
        updateLikeCounts();
        updateLikeButton();
      }

      @Override
      public void onFailure(int statusCode, Map headers, String body) {
        photo.busy = false;
        setLikeCheckedSilently(false);
        updateLikeButton();
        Toast.makeText(ImageViewActivity.this,
            ResourceIds.getStringId("gree_image_view_failed_to_like_the_photo"), Toast.LENGTH_SHORT)
            .show();
      }
    });
  }

  // Convenience for making unlike requests.
  private void unlikeAlbumPhoto(final Photo photo) {
    // Reverse of likeAlbumPhoto: success lowers the count by one and clears liked, failure
    // re-checks the box silently.
    photo.busy = true;
    likeApi.deletePhotoLike(userId, photo.photoId, new ResponseCallback() {
      @Override
      public void onSuccess(int statusCode, Map headers, Object body) {
        photo.liked = false;
        photo.likeCount -= 1;
        photo.busy = false;
        updateLikeCounts();
        updateLikeButton();
      }

      @Override
      public void onFailure(int statusCode, Map headers, String body) {
        photo.busy = false;
        setLikeCheckedSilently(true);
        updateLikeButton();
        Toast.makeText(ImageViewActivity.this,
            ResourceIds.getStringId("gree_image_view_failed_to_unlike_the_photo"), Toast.LENGTH_SHORT)
            .show();
      }
    });
  }

  private void unlikeMoodPhoto(final Photo photo) {
    // Mirror of unlikeAlbumPhoto for the mood entry.
    photo.busy = true;
    likeApi.deleteMoodLike(userId, moodId, new ResponseCallback() {
      @Override
      public void onSuccess(int statusCode, Map headers, Object body) {
        photo.liked = false;
        photo.likeCount -= 1;
        photo.busy = false;
        updateLikeCounts();
        updateLikeButton();
      }

      @Override
      public void onFailure(int statusCode, Map headers, String body) {
        photo.busy = false;
        setLikeCheckedSilently(true);
        updateLikeButton();
        Toast.makeText(ImageViewActivity.this,
            ResourceIds.getStringId("gree_image_view_failed_to_unlike_the_photo"), Toast.LENGTH_SHORT)
            .show();
      }
    });
  }

  private void showLoading() {
    // The rotate animation repeats without end, so hideLoading has to clear it as well as hide the
    // view.
    Animation loadingAnim = AnimationUtils.loadAnimation(this, ResourceIds.getAnimId("gree_rotate"));
    loadingAnim.setRepeatCount(Animation.INFINITE);
    loadingIndicator.startAnimation(loadingAnim);
    loadingIndicator.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    loadingIndicator.clearAnimation();
    loadingIndicator.setVisibility(View.GONE);
  }

  // Displays the given flipper child and makes it the current photo.
  private void showPage(int windowIndex) {
    // Sets currentIndex but not flipperChild, so callers pass the index flipperChild already
    // holds, as parseMoodResponse does with 0.
    flipper.setDisplayedChild(windowIndex);
    currentIndex = windowIndex;
    loadCurrentImage();
  }

  // Prepends photo data entries.
  private void prependPhotos(int offset, String response) throws JSONException {
    // Entries are walked from last to first so each insert at index 0 keeps album order. Example:
    // windowOffset 71 with 71 entries numbers the last one 71 and the first 1, drops windowOffset
    // to 0 and raises currentIndex by 71.
    JSONObject json = new JSONObject(response);
    JSONArray entries = json.getJSONArray("entry");
    int index = windowOffset;
    for (int i = entries.length() - 1; i >= 0; --i) {
      JSONObject entry = entries.getJSONObject(i);
      photos.add(0, parsePhoto(index, entry));
      index -= 1;
    }
    windowOffset = index;
    currentIndex += entries.length();
  }

  // Parse mood detail response.
  private void parseMoodResponse(String response) {
    // Each image of the entry becomes a Photo with its own page view, all sharing the entry's id,
    // text, counts and liked flag. Sequence numbers start at 1 because i is incremented as the
    // constructor argument, and addPageView(i - 1) puts each view at the same index as its photo.
    currentIndex = 0;
    flipperChild = 0;
    try {
      JSONObject json = new JSONObject(response);
      JSONObject entry = json.getJSONObject("entry");
      JSONArray images = entry.getJSONArray("attach_image_list");
      if (images != null && images.length() > 0) {
        photos = new ArrayList<Photo>(images.length());

        String photoId = entry.getString("id");
        String caption = entry.getString("text");
        int likes = entry.getInt("like_num");
        int comments = entry.getInt("comment_num");
        boolean liked = entry.optInt("is_like_user", 0) == 1;

        int i = 0;
        while (i < images.length()) {
          JSONObject image = images.getJSONObject(i);
          String imageUrl = image.getString("640");
          photos.add(new Photo(++i, photoId, imageUrl, caption, likes, comments, liked));
          addPageView(i - 1);
        }
      } else {
        // A mood with no images has no page to show, so it ends as a failed download.
        showDownloadError();
        return;
      }

      // Peek the first picture.
      hideLoading();
      showPage(currentIndex);

      // Need to adjust the fitting once ImageView knows its dimensions.
      flipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          OnlineImageView view = currentView();
          // The listener stays registered and runs on every layout pass; a view zoomed past 1.1
          // keeps its scale, one at or below it is refitted.
          if (view.getScale() <= ZOOM_RESET_THRESHOLD) {
            view.resetFit();
          }
        }

      });
    } catch (JSONException e) {
      Logger.printStackTrace(TAG, e);
      showDownloadError();
    }
  }

  // Handles album get photos response.
  private void parseAlbumResponse(String response) {
    // Entry i is numbered windowOffset + i + 1, so windowOffset 71 gives 72 onward. The view count
    // is min(entries, 10), and child 0 is then filled with the photo at the currentIndex chosen in
    // onCreate.
    try {
      JSONObject json = new JSONObject(response);
      JSONArray entries = json.getJSONArray("entry");

      photos = new ArrayList<Photo>();
      for (int i = 0; i < entries.length(); ++i) {
        JSONObject entry = entries.getJSONObject(i);
        photos.add(parsePhoto(windowOffset + i + 1, entry));
      }
      // An album with no photos has no page to show either.
      if (photos.isEmpty()) {
        showDownloadError();
        return;
      }

      // Calculate space in view flipper to prepare for swapping.
      pageCount = Math.min(entries.length(), PRELOAD_COUNT);

      // Prepare views to be inserted to the view flipper.
      for (int i = 0; i < pageCount; ++i) {
        addPageView(i);
      }

      hideLoading();

      // Show the first view of the flipper.
      flipperChild = 0;
      showFlipperChild(flipperChild);

      // Need to adjust the fitting once ImageView knows its dimensions.
      flipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          OnlineImageView view = currentView();
          if (view.getScale() <= ZOOM_RESET_THRESHOLD) {
            // Same refit rule as the mood listener, applied after each layout of the album
            // flipper.
            view.resetFit();
          }
        }
      });
    } catch (JSONException e) {
      Logger.printStackTrace(TAG, e);
      showDownloadError();
    }
  }

  private Photo parsePhoto(int index, JSONObject entry) throws JSONException {
    // A missing id, photo_url, 640 url, title, text or count throws JSONException, which the
    // callers turn into an error dialog; a missing is_like_user counts as not liked.
    JSONObject photoUrl = entry.getJSONObject("photo_url");
    String photoId = entry.getString("id");
    String imageUrl = photoUrl.getString("640");
    String title = entry.getString("title");
    String body = entry.getString("text");
    int likes = entry.getInt("like_num");
    int comments = entry.getInt("comment_num");
    boolean liked = entry.optInt("is_like_user", 0) == 1;
    return new Photo(index, photoId, imageUrl, title, body, likes, comments, liked);
  }

  private OnlineImageView addPageView(int pos) {
    // Adds a full-size page view at position pos in the flipper; callers ignore the returned view.
    OnlineImageView view = new OnlineImageView(this);
    flipper.addView(view, pos, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
        FrameLayout.LayoutParams.FILL_PARENT));
    return view;
  }

  // Fetches the photo entry for current index.
  private Photo currentPhoto() {
    // ArrayList.get throws for an index outside the list, so this is only reached once a pending
    // load has brought currentIndex back inside photos.
    return photos.get(currentIndex);
  }

  private void showFlipperChild(int viewIndex) {
    // flipperChild must already equal viewIndex, since loadCurrentImage fills currentView, and
    // currentIndex must point at the matching photo.
    flipper.setDisplayedChild(viewIndex);
    // Load the image.
    loadCurrentImage();
  }

  private boolean isCurrentIndexInvalid() {
    // True while a blank page is waiting, when currentIndex is -1 or photos.size().
    return currentIndex < 0 || currentIndex >= photos.size();
  }

  // Shows the overlay layer which includes image title and description.
  private void showOverlay() {
    // No overlay before photos exist or while the index is outside the window; it also stays
    // hidden while the current view's retry control is visible, as reported by isViewZoomed.
    if (photos != null && !isCurrentIndexInvalid()) {
      if (isViewZoomed()) {
        return;
      }
      updateOverlay();
      overlayTop.setVisibility(View.VISIBLE);
      overlayBottom.setVisibility(View.VISIBLE);
      overlayVisible = true;

      // Hide the zoom control buttons while the overlay is shown.
      if (!gestures.supportsScale()) {
        zoomControls.setVisibility(View.GONE);
      }
    }
  }

  private void updateOverlay() {
    // Album photos show their 1-based position against sequenceCount, such as 121 / 300, plus a
    // stripped title; mood photos clear the index text and leave the title text alone, since their
    // title is null.
    Photo photo = currentPhoto();
    if (type.equals(TYPE_ALBUM)) {
      indexText.setText(photo.sequenceNumber + " / " + sequenceCount);
      titleLayout.setVisibility(View.VISIBLE);
      // Hex character references and tags are stripped before display, for example
      // "a&#x1F600;<b>b</b>" becomes "ab".
      String title = photo.title.replaceAll("&#x[A-F0-9]+;", "").replaceAll("<[^>]+>", "");
      titleText.setText(title);
    } else {
      indexText.setText(null);
      titleLayout.setVisibility(View.VISIBLE);
    }
    String body = photo.body.replaceAll("&#x[A-F0-9]+;", "").replaceAll("<[^>]+>", "");
    bodyText.setText(body);

    updateLikeCounts();
    setLikeCheckedSilently(photo.liked);
    updateLikeButton();
  }

  // Hides the overlay layer.
  private void hideOverlay() {
    // Texts are cleared as well as hidden, so updateOverlay has to refill them before the overlay
    // shows again.
    overlayTop.setVisibility(View.GONE);
    overlayBottom.setVisibility(View.GONE);

    indexText.setText(null);
    titleText.setText(null);
    bodyText.setText(null);
    likeCountText.setText(null);
    commentCountText.setText(null);

    overlayVisible = false;

    // Show the zoom control buttons again if pinch zoom is not supported.
    if (!gestures.supportsScale()) {
      zoomControls.setVisibility(View.VISIBLE);
    }
  }

  private void updateLikeCounts() {
    // A count of 1000 or more shows 999+, a like count of zero or less shows nothing, and other
    // counts get a trailing space, so 42 shows as "42 ".
    Photo photo = currentPhoto();
    if (photo.likeCount >= LIKE_COUNT_CAP) {
      likeCountText.setText("999+");
    } else if (photo.likeCount <= 0) {
      likeCountText.setText(null);
    } else {
      likeCountText.setText(photo.likeCount + " ");
    }
    if (photo.commentCount >= LIKE_COUNT_CAP) {
      commentCountText.setText("999+");
    } else if (photo.commentCount > 0) {
      commentCountText.setText(photo.commentCount + " ");
    } else {
      commentCountText.setText(null);
    }
  }

  private void updateLikeButton() {
    Photo photo = currentPhoto();
    // Keeps the checkbox disabled while the current photo has a like request in flight.
    likeCheckBox.setEnabled(!photo.busy);
  }

  private void setLikeCheckedSilently(boolean value) {
    // Detaching the listener while setting the state means syncing the box to a photo, or rolling
    // back after a failed request, sends no new like or unlike request; the listener is attached
    // again each time.
    likeCheckBox.setOnCheckedChangeListener(null);
    likeCheckBox.setChecked(value);
    likeCheckBox.setOnCheckedChangeListener(likeToggleListener);
  }

  private void showDownloadError() {
    // Goes through showMessageAndExit, so the viewer closes once OK is pressed.
    showMessageAndExit(ResourceIds.getStringId("gree_image_view_failed_to_download_the_photo"));
  }

  private int getOrientation() {
    return getResources().getConfiguration().orientation;
  }

  private void moveForward() {
    OnlineImageView view = currentView();
    if (view == null) {
      return;
    }
    // In portrait the move needs the view at its vertical limit and flipperChild at most
    // sequenceCount - 1; in landscape a view that cannot pan vertically also qualifies. Other
    // orientation values skip both checks.
    switch (getOrientation()) {
      case Configuration.ORIENTATION_PORTRAIT:
        // Do not show next image unless the current image is at its vertical limit.
        if (!view.isAtVerticalLimit() || flipperChild > sequenceCount - 1) {
          return;
        }
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        // Do not show next image unless the current image is at its vertical limit
        // or cannot be panned vertically.
        if (!(view.isAtVerticalLimit() || view.isVerticalPanLocked())
          || flipperChild > sequenceCount - 1) {
          return;
        }
        break;
    }

    int windowSize = photos.size();
    // At the end of the loaded window it requests the next page from the last loaded sequence
    // number and moves onto a blank view at once; at the album's last photo it does nothing.
    if (currentIndex + 1 >= windowSize) {
      // Used for calculating start offset.
      Photo last = photos.get(photos.size() - 1);

      // Request to load more photos, if there are more.
      if (sequenceCount > last.sequenceNumber) {
        // Wait if we are already in the middle of switching to the next page.
        if (loadingNext && currentIndex == windowSize) {
          return;
        }
        // Request adding more items.
        PageLoadHandler loadHandler =
          new PageLoadHandler(PageLoadHandler.DIRECTION_NEXT, last.sequenceNumber,
            PAGE_FETCH_SIZE);
        loadHandler.sendEmptyMessage(0);

        // showNextPhoto must move flipperChild first so currentView returns the newly shown child,
        // which is then reset and kept blank until appendPhotos supplies its photo.
        hideOverlay();
        showNextPhoto();
        pendingNextView = currentView();
        pendingNextView.reset();
        pendingNextView.showBlank();
      }
    } else {
      // The next photo is already loaded, show the page immediately.
      moveToNextPage();
      // With pendingPreviousView cleared, a previous-page load still in flight merges its photos
      // without filling any view.
      pendingPreviousView = null;
    }
  }

  private void moveBackward() {
    OnlineImageView view = currentView();
    if (view == null) {
      return;
    }
    // Same limits as moveForward but on the horizontal side, with a vertically locked view also
    // qualifying in landscape; no sequenceCount check applies here.
    switch (getOrientation()) {
      case Configuration.ORIENTATION_PORTRAIT:
        // Do not show previous image unless the current image is at its horizontal limit.
        if (!view.isAtHorizontalLimit()) {
          return;
        }
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        // Do not show previous image unless the current image is at its horizontal
        // limit or cannot be panned vertically.
        if (!(view.isAtHorizontalLimit() || view.isVerticalPanLocked())) {
          return;
        }
        break;
    }

    // Load more photos only if there are more to load.
    if (currentIndex <= 0) {
      // Nothing before the first photo of the album.
      if (windowOffset == 0) {
        return;
      }
      // While a previous load runs, a second move is refused only once the blank page is shown at
      // currentIndex -1; from index 0 the move still goes onto the blank page without a new
      // request.
      if (loadingPrevious) {
        // A previous window is already being fetched.
        if (currentIndex == -1) {
          return;
        }
      } else {
        // We have additional windows to show, request for the previous one.
        PageLoadHandler loadHandler;
        // Example: windowOffset 71 gives 70 <= 100, so positions 0 to 70 are requested with count
        // 71; windowOffset 250 asks for 100 photos starting at 150. Either way the new entries end
        // just before the current first photo, and windowOffset 101 still takes the first branch
        // with count 101.
        if (windowOffset - 1 <= PAGE_FETCH_SIZE) {
          loadHandler =
            new PageLoadHandler(PageLoadHandler.DIRECTION_PREVIOUS, 0, windowOffset);
        } else {
          int count = PAGE_FETCH_SIZE;
          int startIndex = windowOffset - count;
          loadHandler =
            new PageLoadHandler(PageLoadHandler.DIRECTION_PREVIOUS, startIndex, count);
        }
        loadHandler.sendEmptyMessage(0);
      }
      // As in moveForward, showPreviousPhoto moves flipperChild before currentView is read, so the
      // blank is the newly shown child.
      hideOverlay();
      showPreviousPhoto();
      pendingPreviousView = currentView();
      pendingPreviousView.reset();
      pendingPreviousView.showBlank();
    } else {
      moveToPreviousPage();
      // With pendingNextView cleared, a next-page load still in flight appends without filling any
      // view.
      pendingNextView = null;
    }
  }

  private boolean isViewZoomed() {
    // Returns the current view's retry visibility, and false when the flipper has no child at
    // flipperChild.
    OnlineImageView view = currentView();
    if (view != null) {
      return view.isRetryVisible();
    }
    return false;
  }

  private void setForwardAnimation() {
    // Forward moves slide the new page in from the right and the old one out to the left, and
    // setBackwardAnimation mirrors this; onCreate clears both, so the first page appears without
    // animation.
    flipper.setInAnimation(this, ResourceIds.getAnimId("gree_image_view_slide_in_right"));
    flipper.setOutAnimation(this, ResourceIds.getAnimId("gree_image_view_slide_out_left"));
  }

  private void setBackwardAnimation() {
    flipper.setInAnimation(this, ResourceIds.getAnimId("gree_image_view_slide_in_left"));
    flipper.setOutAnimation(this, ResourceIds.getAnimId("gree_image_view_slide_out_right"));
  }

  private void advanceFlipperIndex() {
    // Steps around the ring of pageCount children: with pageCount 10, child 9 advances to 0 and
    // child 0 retreats to 9.
    flipperChild = (flipperChild + 1 >= pageCount) ? 0 : flipperChild + 1;
  }

  private void retreatFlipperIndex() {
    flipperChild = (flipperChild == 0) ? pageCount - 1 : flipperChild - 1;
  }

  // Displays the next photo.
  private void showNextPhoto() {
    // Unlike moveToNextPage it loads no image and leaves sequenceIndex and the overlay untouched,
    // since no photo exists yet at the new index.
    currentIndex += 1;
    setForwardAnimation();
    advanceFlipperIndex();
    flipper.setDisplayedChild(flipperChild);
  }

  // Displays the previous photo.
  private void showPreviousPhoto() {
    currentIndex -= 1;
    setBackwardAnimation();
    retreatFlipperIndex();
    flipper.setDisplayedChild(flipperChild);
  }

  private void moveToNextPage() {
    // Moves onto a photo already in the window: flipperChild advances before showFlipperChild, so
    // the recycled child gets the new photo's image, and the overlay texts are refreshed even
    // while hidden.
    currentIndex += 1;
    setForwardAnimation();
    advanceFlipperIndex();
    showFlipperChild(flipperChild);
    sequenceIndex += 1;

    // Update header to reflect count increment.
    updateOverlay();
  }

  private void moveToPreviousPage() {
    // Mirror of moveToNextPage; showLoadError also uses it to step back from a blank page after a
    // failed next-page load.
    currentIndex -= 1;
    setBackwardAnimation();
    retreatFlipperIndex();
    showFlipperChild(flipperChild);
    sequenceIndex -= 1;

    // Update header to reflect count decrement.
    updateOverlay();
  }

  private OnlineImageView currentView() {
    // Null when the flipper has fewer children than flipperChild needs, as before the first
    // response.
    return (OnlineImageView)flipper.getChildAt(flipperChild);
  }

  private void loadCurrentImage() {
    // Needs both a photo at currentIndex and a child at flipperChild.
    Photo photo = currentPhoto();
    currentView().setImageUrl(photo.imageUrl);
  }

  /**
   * One photo's display and like state; sequenceNumber is the 1-based album position for albums
   * and the 1-based image position within the entry for moods, while liked, likeCount and busy are
   * changed locally by the like callbacks.
   */
  private class Photo {
    int sequenceNumber = 0;

    String photoId = null;

    String imageUrl = null;

    String title = null;

    String body = null;

    int likeCount = 0;

    int commentCount = 0;

    boolean liked = false;

    boolean busy = false;

    /**
     * Mood constructor: the title stays null, which updateOverlay never reads for moods.
     */
    Photo(int sequenceNumber, String photoId, String imageUrl, String caption, int likeCount,
      int commentCount, boolean liked) {
      this(sequenceNumber, photoId, imageUrl, null, caption, likeCount, commentCount, liked);
    }

    Photo(int sequenceNumber, String photoId, String imageUrl, String title, String caption,
      int likeCount, int commentCount, boolean liked) {
      this.sequenceNumber = sequenceNumber;
      this.photoId = photoId;
      this.imageUrl = imageUrl;
      this.title = title;
      this.body = caption;
      this.likeCount = likeCount;
      this.commentCount = commentCount;
      this.liked = liked;
    }
  }

  private class PermalinkClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      returnStreamPermalink();
    }
  }

  private class LikeToggleListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // The box is disabled at once, before the request helpers mark the photo busy; for a type
      // other than album or mood no request is sent and the box stays disabled.
      likeCheckBox.setEnabled(false);
      final Photo photo = currentPhoto();
      if (isChecked) {
        if (type.equals(TYPE_ALBUM)) {
          likeAlbumPhoto(photo);
        } else if (type.equals(TYPE_MOOD)) {
          likeMoodPhoto(photo);
        }
      } else {
        if (type.equals(TYPE_ALBUM)) {
          unlikeAlbumPhoto(photo);
        } else if (type.equals(TYPE_MOOD)) {
          unlikeMoodPhoto(photo);
        }
      }
    }
  }
}

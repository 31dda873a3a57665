/*
 * One row of the audio list with a play/stop button, a title, a duration text, a seek bar and a
 * loading spinner. User actions go to an IAudioListItemListener with the row itself as argument,
 * so the listener can read the row's descriptor and list position. The listener drives the display
 * back through showProgress, hideProgress and the seek bar and time setters. The play button's
 * selected flag holds whether the row is in the playing state, and onClick reads it to choose
 * between play and stop.
 */
package ru.ralvodex.myugra.base.cardscreen.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.entities.AudioDescriptor;

public class AudioDescriptorListItem
    extends FrameLayout
    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Stays -1 until the adapter assigns a position.
	 */
	private int mItemPosition;
	private IAudioListItemListener mListener;
	private AudioDescriptor mDescriptor;

	private final ImageButton mButtonPlay;
	private final TextView mTitleText;
	private final TextView mTimeText;
	private final SeekBar mSeekBar;
	private final ProgressBar mProgressBar;

	public AudioDescriptorListItem(final Context context,
	                               final AttributeSet attrs,
	                               final int defStyle) {
		super(context, attrs, defStyle);

		mItemPosition = -1;

		// Inflates into this FrameLayout itself, so the lookups below find this row's own child
		// views.
		LayoutInflater.from(context).inflate(R.layout.card_screen_audio_list_item, this);

		mButtonPlay = (ImageButton) findViewById(R.id.audio_item_button_play);
		mTitleText = (TextView) findViewById(R.id.audio_item_title);
		mTimeText = (TextView) findViewById(R.id.audio_item_time);
		mSeekBar = (SeekBar) findViewById(R.id.audio_item_seekbar);
		mProgressBar = (ProgressBar) findViewById(R.id.audio_item_progress_bar);

		mProgressBar.setOnClickListener(this);
		mButtonPlay.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);

		// Rows start idle: spinner hidden, button shown unselected, seek bar at 0 and disabled.
		setDefaultState();
	}


	public AudioDescriptorListItem(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public AudioDescriptorListItem(final Context context) {
		this(context, null);
	}


	public interface IAudioListItemListener {
		public void onPlayerPositionChanged(AudioDescriptorListItem item, int newPosition);

		public void onPlayButtonClick(AudioDescriptorListItem item);

		public void onStopButtonClick(AudioDescriptorListItem item);

		public void onProgressCancelClick(AudioDescriptorListItem item);

		public void onPlayerPositionChangeStart(AudioDescriptorListItem item);
	}


	public void setListener(IAudioListItemListener listener) {
		mListener = listener;
	}


	public void setPosition(final int position) {
		mItemPosition = position;
	}


	public AudioDescriptor getDescriptor() {
		return mDescriptor;
	}


	public int getPosition() {
		return mItemPosition;
	}


	/**
	 * Only the title changes; time text and seek bar keep whatever state they already held.
	 */
	public void bindView(final AudioDescriptor descriptor) {
		mDescriptor = descriptor;
		mTitleText.setText(mDescriptor.getFileNameWithoutDate());
	}


	public void setTimeText(final String timeText) {
		mTimeText.setVisibility(View.VISIBLE);
		mTimeText.setText(timeText);
	}


	public void setTimeDuration(final int duration) {
		final String timeText = getTimeStringDuration(duration);
		setTimeText(timeText);
	}


	public void setSeekBarSecondaryProgress(final int progress) {
		mSeekBar.setSecondaryProgress(progress);
	}


	public void setSeekBarProgress(final int progress) {
		mSeekBar.setProgress(progress);
	}


	/**
	 * Loading state: the spinner takes the button's place and the seek bar is disabled until
	 * hideProgress is called.
	 */
	public void showProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
		mButtonPlay.setVisibility(View.GONE);
		mSeekBar.setEnabled(false);
	}


	/**
	 * The seek bar returns to 0 in both cases; with isPlayingState true the button is selected, so
	 * the next click means stop, and seeking is enabled.
	 */
	public void hideProgress(final boolean isPlayingState) {
		mProgressBar.setVisibility(View.GONE);
		mButtonPlay.setVisibility(View.VISIBLE);
		mButtonPlay.setSelected(isPlayingState);
		setSeekBarProgress(0);
		mSeekBar.setEnabled(isPlayingState);
	}


	public void setDefaultState() {
		hideProgress(false);
	}


	@Override
	public void onClick(final View v) {
		final int viewId = v.getId();

		// A click on the spinner cancels loading.
		if (viewId == mProgressBar.getId()) {
			mListener.onProgressCancelClick(this);
		} else if (viewId == mButtonPlay.getId()) {
			// Selected means playing, as set by hideProgress(true).
			if (mButtonPlay.isSelected()) {
				mListener.onStopButtonClick(this);
			} else {
				mListener.onPlayButtonClick(this);
			}
		}
	}


	@Override
	public void onProgressChanged(final SeekBar seekBar,
	                              final int progress,
	                              final boolean fromUser) {

	}


	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		if (mListener != null) {
			mListener.onPlayerPositionChangeStart(this);
		}
	}


	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		if (mListener != null) {
			// The seek bar's progress is passed on unchanged as the new player position.
			final int mediaPosition = seekBar.getProgress();
			mListener.onPlayerPositionChanged(this, mediaPosition);
		}
	}

	/**
	 * Конвертация заданной продолжительности в минутах и секундах в строку, подходящую для отображения на экране.
	 *
	 * @param audioDuration - продолжительность в мсек.
	 * @return никогда не возвращает null, может возвращать нулевую длительность, если в качестве параметра передаётся такое значение.
	 */
	private static String getTimeStringDuration(final int audioDuration) {
		long seconds;

		long durationInMins = audioDuration / 60000L;
		if (durationInMins > 0) {
			// The remainder over whole minutes leaves the extra seconds: 125000 ms gives 2
			// minutes, 125000 % 120000 = 5000 ms, so 5 seconds and the text 2:05.
			seconds = (audioDuration % (60000L * durationInMins)) / 1000L;
		} else {
			// Under a minute the whole value is seconds, so 42500 ms gives 0:42.
			seconds = audioDuration / 1000L;
		}

		final StringBuilder durationToDisplay = new StringBuilder();
		// Locale.US keeps ASCII digits regardless of the device locale, and seconds are
		// zero-padded to two places.
		final String time = String.format(Locale.US, "%d:%02d", durationInMins, seconds);
		durationToDisplay.append(time);

		return durationToDisplay.toString();
	}
}

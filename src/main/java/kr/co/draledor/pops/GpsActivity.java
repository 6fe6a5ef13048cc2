package kr.co.draledor.pops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import joseph.view.draw.BackgroundView;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.device.LEDDeviceDefaultProfile;
import kr.co.draledor.pops.font.LEDFont;
import kr.co.draledor.pops.service.POPSServiceEvent;
import kr.co.draledor.pops.widget.LEDTextBrightnessPicker;

/**
 * Screen for GPS tracking: it shows the clock, elapsed run time, provider, location and speed, and
 * sends text to the LED board.
 */
public class GpsActivity extends Activity {

public static final String ACTION_GPS   = "kr.co.draledor.pops.action.GPS";
	
	// Notification Message ID
	private static int NOTI_ID = 12345;
	
	// GPS Message Toggle Flag
	private static boolean toggleFlag = false;
	
	private static FrameLayout m_mainLayout = null;
	
	public static int brightness = 0;
	
	// 오디오
	private static MediaPlayer audio_play = new MediaPlayer();

	private POPSServiceEvent mServiceEvent;

	private LEDTextAnimation mTextAnimation;
	
	// Notification Manager
	private NotificationManager nm  = null;
	// View
	public View mView = null;
	public gps m_gps;
	public int cnt = 1;
	
	// pendingIntent 설정
	private PendingIntent contentIntent;
	private final int WF = ViewGroup.LayoutParams.FILL_PARENT;
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	// 백그라운드
	private BackgroundView m_Background = null;
	
	// GPS TITLE TEXT
	public TextView m_TitleText = null;
	
	// CLOCK TEXT
	public TextView m_ClockText = null;
	public TextView m_ClockYearText = null;
	public TextView m_ElapsedText = null;
	
	public clockThread mclockThread = null;
	
	public boolean isStart = false;
	
	// Notification
	public Notification notification;
	public int sWidth, sHeight;
		
	public Button runButton;		// Run/Stop 버튼
	public Button clearButton;	// Clear 버튼
	private Button mBtnBrightness; // 문자 밝기 버튼

	/**
	 * 20 * 1000 ms = 20 seconds.
	 */
	public final int AD_RESTART_TIME = 20 * 1000;	// 광고 재시작 시간
	
	// 경과 시간 (단지 운동시간만 셈하기)
	public int elapsedTime = 0;
	
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// 화면 항상켜짐 설정
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        sWidth = super.getWindowManager().getDefaultDisplay().getWidth();
        sHeight = super.getWindowManager().getDefaultDisplay().getHeight();
        
		m_mainLayout = new FrameLayout(this);
		setContentView(m_mainLayout);
		
		mTextAnimation = new LEDTextAnimation(LEDDeviceDefaultProfile.LED_PANEL_WIDTH, LEDDeviceDefaultProfile.LED_PANEL_HEIGHT);
		brightness = mTextAnimation.getPlaybackTextBrightness();

		// 화면 생성
		createMainView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The clock thread and any GPS tracking end with the screen.
		if (mclockThread != null) mclockThread.interrupt();
		if (isStart) m_gps.stopGPS();
	}
	
	/**
	 * Back opens the exit dialog instead of finishing at once.
	 */
	@Override
	public void onBackPressed()
	{
		ExitPopup();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Notitfication Clear
	 */
	public void NotificationClear()
	{
		// 노티피케이션 삭제
		nm.cancel(NOTI_ID);
	}
	
	/**
	 * Notitfication Active
	 */
	public void NotificationActive()
	{
		// 노티피케이션 등록
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationUpdate("POPS", "POPS-GPS", "Did not fine the location.");
	}
	
	/**
	 * @param Ticker
	 * @param Title
	 * @param Text
	 * Notification Update
	 */
	public void NotificationUpdate(String Ticker, String Title, String Text)
	{
		if ( nm == null )
			nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Intent intent = new Intent();
		
		// 빈 intent 를 펜딩하는 것
		contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = 
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher)
						.setTicker(Ticker)
						.setWhen(System.currentTimeMillis())
						.setContentTitle(Title)
						.setContentText(Text)
						.setContentIntent(contentIntent);
		
		Notification notification = builder.build();
		// FLAG_NO_CLEAR keeps the entry when the user clears all notifications. Only
		// NotificationClear() removes it.
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// The fixed NOTI_ID makes each call replace the previous notification instead of adding a
		// new one.
		nm.notify(NOTI_ID, notification);
	}
	
	/**
	 + 종료 팝업
	*/
	public void ExitPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("POPS-GPS");
		builder.setMessage("Exit?");
		builder.setNeutralButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// 팝업 종료
						finish();

					}
				});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	/**
	 * 화면 생성
	 */
	public void createMainView() {
		
		// Both the removal and the inflate runnable are posted to the main looper in call order,
		// so the old views are cleared before the new layout is added.
		removeAllMainView();

		Handler handler = new Handler(getMainLooper());

		handler.post(new Runnable() {

			@Override
			public void run() {
				 mView = getLayoutInflater().inflate(R.layout.activity_gps, null);
				 // The add is posted from inside this runnable, so it runs after the removal. The
				 // findViewById calls below already work on the inflated tree before it is
				 // attached.
				 addMainViewAt(mView, WF, WF);

				 m_gps = new gps(getApplicationContext());
				// 타이틀 텍스트
				m_TitleText = (TextView) mView.findViewById(R.id.TitleText);
				m_gps.m_StatusText = (TextView) mView.findViewById(R.id.Title2Text);

				m_ClockYearText = (TextView) mView.findViewById(R.id.clockYearText);
				m_ClockText = (TextView) mView.findViewById(R.id.clockText);
				m_ElapsedText = (TextView) mView.findViewById(R.id.elapsedText);
				// 현재 위치 텍스트
				m_gps.myLocationText = (TextView) mView.findViewById(R.id.LocationText);
				m_gps.myAddressText = (TextView) mView.findViewById(R.id.AddressText);
				// 스피드 텍스트
				m_gps.mySpeedText = (TextView)mView.findViewById(R.id.speedText);

				 //Run 버튼 초기화 설정
				runButton = (Button) mView.findViewById(R.id.buttonStart);
				runButton.setText("Run");
				runButton.setOnClickListener(mClickListener);

				// Clear 버튼 초기화 설정
				clearButton = (Button) mView.findViewById(R.id.buttonReset);
				clearButton.setText("Clear");
				clearButton.setOnClickListener(mClickListener);
				
				// 전광판 문자 밝기 설정 ( 0~5 )
				mBtnBrightness = (Button)mView.findViewById(R.id.btngpsBrightness);
				mBtnBrightness.setOnClickListener(mClickListener);

				m_gps.m_StatusText.setText(" ");
				m_TitleText.setText(" ");
				
				m_gps.myLocationText.setText(" Latitude : N/A , Longitude : N/A\n");
				// 위치가 변경되기 전에는 "Did not fine the location" 에 대한 메시지 출력
				m_gps.myAddressText.setText(" Did not fine the location.\n");

				m_gps.mySpeedText.setText("0 Km/h");
				
				// 처음에 GPS 는 시작안함
				isStart = false;
				
				// 시계 초기
				mclockThread = new clockThread();
				mclockThread.start();
				
				// GPS 가 활성화 되어있는지 확인
				if (!m_gps.currentLocation()) 
				{
					// gps 활성화 액션
					Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(gpsOptionsIntent);
				}

			}
		});

	}

	/**
	 * @param Context
	 * GPS 활성화 체크
	 */
	public void alertCheckGPS(Context context) {
		Toast.makeText(context, "alertCheckGPS", Toast.LENGTH_SHORT).show();
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("POPS GPS");
	    builder.setMessage("Your GPS is disabled! Would you like to enable it?");
	    builder.setNeutralButton("Yes",new DialogInterface.OnClickListener() 
	    {
	       @Override
	       public void onClick(DialogInterface dialog, int which) 
	       {
	      	 
	       }
	    });
	    builder.setNegativeButton("No",new DialogInterface.OnClickListener() 
	    {
	       public void onClick(DialogInterface dialog, int which) 
	       {
	       	dialog.cancel();
	       }
	    });
	    builder.show();
	}
	
	/**
	 * View.OnClickListener
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			switch (v.getId())
			{
			case  R.id.btngpsBrightness:
				showSelectTextBrightneesPickerDialog();
				break;
			case R.id.buttonStart:
				if (isStart == true) {
					// GPS 중단
					m_gps.stopGPS();
					
					runButton.setText("Run");

					// 시작 아님
					isStart = false;
					
					m_gps.mySpeedText.setText("0Km");
					
					playTextAnimationDisplay("  ");
				} else {
					// 현재 위치정보 확인
					if( !m_gps.currentLocation()) 
					{						
						// gps 활성화 액션
						Intent gpsOptionsIntent = new Intent( 
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                    startActivity(gpsOptionsIntent);
					}
					// GPS 시작
					m_gps.runGps();

					runButton.setText("Stop");

					// 시작
					isStart = true;

				}
				break;
			case R.id.buttonReset:
				// GPS 리셋
				elapsedTime = 0;
				m_gps.resetGPS();
				break;
			}
		}
	};
	
	
	/**
	 * 1초마다 시계를 갱신하는 스레드
	 */
	class clockThread extends Thread {
		private boolean isThread = false;
		
		public clockThread() {
		}
		
		public void run() {
			super.run();
			
			isThread = true;
			while( isThread ) {
				try {
					UpdateTime();
					Thread.sleep(1000);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
					// onDestroy interrupts the thread to end it
					isThread = false;
				}
			}
		}
	}

	/**
	 * 시간 업데이트
	 */
	public void UpdateTime() {
		
		// 함수 외부에서 접근 가능한 메시지 핸들러
		Handler tHandler = new Handler(getMainLooper());
		// The clock thread is not the UI thread, so every view update is posted to the main
		// looper.
		tHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// 밀리 세컨드 시간을 구한다. 
				long time = System.currentTimeMillis();
				// 밀리세컨드를 년 월 일로 변환해서 보여준다.
				SimpleDateFormat sdfy = new SimpleDateFormat("yyyy.MM.dd");
				// 밀리세컨드를 시 분 초로 변환해서 보여준다.
				SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
				
				Date dd = new Date(time);
				sdfy.format(dd);
				
				m_ClockYearText.setText(sdfy.format(dd));
				m_ClockText.setText(sdf.format(dd));
				
				if(isStart == true) 
				{
					// 경과 시간 1초 추가
					elapsedTime += 1;
					// Seconds are split into h:m:s. For example, 3725 seconds gives 3725/3600 = 1,
					// (3725/60)%60 = 2 and 3725%60 = 5, shown as 01:02:05.
					m_ElapsedText.setText(String.format("%02d:%02d:%02d", (elapsedTime/3600), ((elapsedTime / 60)%60), (elapsedTime%60)));
				}
				
				if ( isStart == true )
				{
					boolean isGpsStart = m_gps.isGpsStart;
				}
				
				// GPS 에 따른 프로바이더 소스
				if ( m_gps.m_provider.compareTo("gps") == 0 )
				{
					// GPS 프로바이더는 녹색으로 표시
					m_TitleText.setTextColor(Color.GREEN);
					m_TitleText.setText( " " + m_gps.m_provider.toUpperCase() );
				}
				else
				{
					// GPS 가 아닌 프로바이더는 빨간색으로 깜빡이며 표시
					m_TitleText.setTextColor(Color.RED);
					
					// 이 부분이 깜빡 깜빡 깜빡 효과
					if ( toggleFlag )
					{
						m_TitleText.setText( " " );
						toggleFlag = false;
					}
					else
					{
						m_TitleText.setText( " " + m_gps.m_provider.toUpperCase() );
						
						toggleFlag = true;
					}
				}
				
			}
		});
		
		
		// 음악 처리 부분
		// 준비 완료
		audio_play.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp) {
				
			}
		});
		
		audio_play.setOnCompletionListener( new MediaPlayer.OnCompletionListener() 
		{
			@Override
			/**
			 * 음악이 재생완료되면 호출됨
			 */
			public void onCompletion(MediaPlayer mp) 
			{
				/* 리소스를 해제한다. */
				audio_play.stop();
				audio_play.release();
				audio_play = null;				
			}
		});
	}
	/**
	 * @param w
	 * @param h
	 * @return ViewGroup.LayoutParams
	 */
	private ViewGroup.LayoutParams parameter(int w,int h) {
		return new ViewGroup.LayoutParams(w, h);
	}
	/**
	 * Main View를 모두 지운다.
	 */
	private void removeAllMainView() {
		Handler handler = new Handler(getMainLooper());

		handler.post(new Runnable() {

			@Override
			public void run() {
				// 여태까지 작성하고 붙여놓던 레이아웃을 지우는 역할을 한다.
				m_mainLayout.removeAllViews();
			}

		});
	}
	/**
	 * @param addView
	 * @param w
	 * @param h
	 */
	private void addMainViewAt(final View addView , final int w, final int h) {
		Handler handler = new Handler(getMainLooper());

		handler.post(new Runnable() {

			@Override
			public void run() {
				m_mainLayout.addView(addView, parameter(w,h));
			}

		});
	}
	
	/**
	 * mp3 재생 종료
	 */
	public void mp3stop()
	{
		if(audio_play != null)
		{
			/* 리소스를 해제한다. */			
			audio_play.stop();
			audio_play.release();
			audio_play = null;
		}
	}
	
	/**
	 * 텍스트 밝기 조절 다이얼로그를 출력한다.
	 */
	private void showSelectTextBrightneesPickerDialog() {
		
		int textBrightness = mTextAnimation.getPlaybackTextBrightness();
		final LEDTextBrightnessPicker textBrightnessPicker = new LEDTextBrightnessPicker(this, textBrightness);
		
		// 밝기 조절 팝업이 닫히면 이벤트 발생
		textBrightnessPicker.setOnDismissListener(new LEDTextBrightnessPicker.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// 취소되지 않았을 때만 밝기 적용
				if (textBrightnessPicker.isCanceled() == false) {
					mTextAnimation.setPlaybackTextBrightness(textBrightnessPicker.getTextBrightness());
					brightness = textBrightnessPicker.getTextBrightness();
					mHandler.post(mUpdateDisplayingRunnable);
				}
			}
		});

		// 다이얼로그는 textBrightnessPicker 가 생성한다.
		textBrightnessPicker.show();
	}
	
	private UpdateDisplayingRunnable mUpdateDisplayingRunnable = new UpdateDisplayingRunnable();
	/**
	 * 밝기 변경 후 전광판 표시를 갱신한다.
	 */
	class UpdateDisplayingRunnable implements Runnable {

		@Override
		public void run() {
			try {
				playTextAnimationDisplay("G P S");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 텍스트 애니메이션을 재생한다. 텍스트의 길이에 따라서 재생 패턴을 나누어 재생한다.
	 * 
	 * @param text	재생할 텍스트 
	 */
	private void playTextAnimationDisplay(String text) {
		LEDTextAnimation textAnimation = null;
		
		if (mTextAnimation != null) {
			try {
				// 기존 애니메이션 clone
				textAnimation = (LEDTextAnimation) mTextAnimation.clone();
			}
			catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		
		if (textAnimation == null) 
			textAnimation = new LEDTextAnimation();

		textAnimation.setText(text);
		
		// 전광판 최대 표현 길이 계산
		LEDFont font = LEDFont.getFont(LEDFont.FONT_TYPE_DEFAULT);
		int maxTextWidth = font.getMeasureTextWidth(textAnimation.getText());
		// Pattern 3 is used when the measured text is wider than the board, and pattern 0
		// otherwise.
		if (maxTextWidth > textAnimation.getWidth()) {
			// 전광판 폭보다 긴 텍스트
			textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_SCROLL_LEFT);
		}
		else {
			textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_TRANSITION);
		}
		
		// When the animation has no frames, nothing is shown or sent.
		if (textAnimation.getFrameCount() > 0) {
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			sendStartAnimationServiceEvent(textAnimation, POPSServiceEvent.EVENT_STATE_WAIT);
		}
	}

	/**
	 * 애니메이션 시작 서비스 메시지(BLE)를 전송한다.
	 * 
	 * @param textAnimation
	 * @param eventState
	 */
	private void sendStartAnimationServiceEvent(LEDAnimation textAnimation, int eventState) {
		// A running event is first sent with state 3 and dropped, so only one start event is
		// outstanding at a time.
		if (mServiceEvent != null) 
			sendStopAnimationServiceEvent();
		
		mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, eventState);
		mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION, 
				POPSServiceEvent.buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, textAnimation));
		mServiceEvent.sendEvent(this);
	}
	
	/**
	 * 애니메이션 종료 서비스 메시지 (BLE)를 전송한다.
	 */
	private void sendStopAnimationServiceEvent() {
		if (mServiceEvent != null) {
			mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_STOP);
			mServiceEvent.sendEvent(this);
		}
		// The reference is cleared even when nothing was sent, which makes repeated calls
		// harmless.
		mServiceEvent = null;
	}
}

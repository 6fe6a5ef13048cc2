package kr.co.draledor.pops.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 프로바이더의 URI 및 컬럼 정보를 담고 있는 인터페이스 객체
 * 
 * 
 */
public final class POPSContract {
	/* 프로바이더 식별자 */
	public static final String AUTHORITY = "kr.co.draledor.pops";
	/* 기본 URI */
	public static final Uri AUTHORITY_URI = Uri
			.parse("content://kr.co.draledor.pops");

	/**
	 * 세팅 컬럼
	 * 
	 */
	protected interface SettingsColumns extends BaseColumns {
		/** 세팅의 키 */
		String KEY = "key";
		/** 앱에서 사용되는 integer 형태의 세팅 구성요소 */
		String INTEGER = "integer";
		/** 앱에서 사용되는 실수 형태의 세팅 구성요소 */
		String REAL = "real";
		/** 앱에서 사용되는 텍스트 형태의 세팅 구성요소 */
		String TEXT = "text";
	}

	/**
	 * 세팅 테이블에 접근하기 위해 사용하는 클래스
	 * 
	 */
	public static final class Settings implements SettingsColumns {
		/** 리스트 조회 MIME 타입 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/setting";
		/** 단일 항목 조회 MIME 타입 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/setting";
		/** 세팅 테이블에 접근하기 위한 URI */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				AUTHORITY_URI, "settings");

		/**
		 * These contract classes only hold constants and are never instantiated. Settings inherits
		 * KEY, INTEGER, REAL, TEXT and _ID from the package-visible SettingsColumns, so code
		 * outside the package reaches them through Settings. Its CONTENT_URI path, settings,
		 * equals the table name in DatabaseHelper.
		 */
		private Settings() {
		}
	}

	/**
	 * LED 영역에 표출할 프레임을 나타내는 객체의 구성요소
	 * 
	 */
	protected interface LEDFrameColumns extends BaseColumns {
		/** 프레임 이름 */
		String NAME = "name";
		/** 하나의 프레임이 갖는 LED 도트의 가로 개수 */
		String WIDTH = "width";
		/** 하나의 프레임이 갖는 LED 도트의 세로 개수 */
		String HEIGHT = "height";
		/** 전체 밝기 */
		String WHOLE_BRIGHTNESS = "whole_brightness";
		/** 마지막 업데이트 날짜 */
		String LAST_MODIFY = "last_modify";
		/** 프레임 썸네일 */
		String THUMBNAIL = "thumbnail";
		/** 프레임 데이터 */
		String FRAME_DATA = "frame_data";
	}

	/**
	 * Shares its simple name with kr.co.draledor.pops.contents.LEDFrame; a file that uses both must
	 * qualify one. The constant values are the column names of the led_frame table, and the URI
	 * path equals that table's name.
	 */
	public static final class LEDFrame implements LEDFrameColumns {
		/** 리스트 조회 MIME 타입 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/led_frame";
		/** 단일 항목 조회 MIME 타입 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/led_frame";
		/** LED 프레임 정보에 접근하기 위한 URI */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				AUTHORITY_URI, "led_frame");

		private LEDFrame() {
		}
	}

	/**
	 * LED 애니메이션 객체의 공통 구성요소
	 * 
	 */
	protected interface LEDAnimationColumns extends BaseColumns {
		/** 애니메이션 이름 */
		String NAME = "name";
		/** 애니메이션 가로 크기 (LED 도트 개수 단위) */
		String WIDTH = "width";
		/** 애니메이션 세로 크기 (LED 도트 개수 단위) */
		String HEIGHT = "height";
		/** 애니메이션 속도 */
		String SPEED = "speed";
		/** 애니메이션 루프 횟수 */
		String LOOP = "loop";
		/** 패턴 번호 */
		String PATTERN = "pattern";
		/** 마지막 업데이트 날짜 */
		String LAST_MODIFY = "last_modify";
		/** 애니메이션 썸네일 */
		String THUMBNAIL = "thumbnail";
	}

	/**
	 * 트랜지션 애니메이션 객체의 구성요소
	 * 
	 */
	protected interface LEDFrameAnimationColumns extends LEDAnimationColumns {
		/** 애니메이션에 속한 프레임 개수 */
		String FRAME_COUNT = "frame_count";
		/** 프레임 데이터 */
		String FRAME_DATA = "frame_data";
	}

	/**
	 * Takes the common columns from LEDAnimationColumns plus FRAME_COUNT and FRAME_DATA, matching
	 * createLEDFrameAnimationTable. The filter URI is CONTENT_URI with one more segment, filter.
	 */
	public static final class LEDFrameAnimation implements
			LEDFrameAnimationColumns {
		/** 리스트 조회 MIME 타입 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/led_frame_animation";
		/** 단일 항목 조회 MIME 타입 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/led_frame_animation";
		/** LED 트랜지션 애니메이션 정보에 접근하기 위한 URI */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				AUTHORITY_URI, "led_frame_animation");
		/** LED 트랜지션 애니메이션 정보를 필터링하여 조회하기 위한 URI */
		public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(
				CONTENT_URI, "filter");

		private LEDFrameAnimation() {
		}
	}

	/**
	 * 텍스트 애니메이션 객체의 구성요소
	 * 
	 */
	protected interface LEDTextAnimationColumns extends LEDAnimationColumns {
		/** 애니메이션에서 표출될 텍스트의 내용 */
		String TEXT_DATA = "text_data";
		/** 애니메이션에서 표출될 텍스트의 명멸 주기 */
		String TEXT_BLINK_PERIOD = "text_blink_period";
		/** 애니메이션에서 표출될 텍스트의 밝기 */
		String TEXT_BRIGHTNESS = "text_brightness";
	}

	/**
	 * text_data, text_blink_period and text_brightness exist only on this table. The column set
	 * must match createLEDTextAnimationTable, and the URI path equals the table name.
	 */
	public static final class LEDTextAnimation implements
			LEDTextAnimationColumns {
		/** 리스트 조회 MIME 타입 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/led_text_animation";
		/** 단일 항목 조회 MIME 타입 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/led_text_animation";
		/** LED 텍스트 애니메이션 정보에 접근하기 위한 URI */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				AUTHORITY_URI, "led_text_animation");

		private LEDTextAnimation() {
		}
	}

}

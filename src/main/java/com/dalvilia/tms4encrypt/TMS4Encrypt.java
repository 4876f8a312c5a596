package com.dalvilia.tms4encrypt;

import android.util.Log;

/**
 * Holds the status codes, flag bits and native entry points of the TMS4Encrypt library.
 */
public class TMS4Encrypt
{
	/**
	 * Assigned in the static block below, after the library load attempt, so it is null until the
	 * class has been initialised.
	 */
	static String TAG;

	/* DALVILIA MediaShell4 Error Code */
	public static final int TMS4E_OK                                = 0;   //성공
	public static final int TMS4E_INVALID_HINT                      = 1;   //힌트설정 에러
	public static final int TMS4E_SOURCE_OPEN_FAIL                  = 2;   //소스파일 열기 실패
	public static final int TMS4E_READ_FAIL                         = 3;   //소스파일 읽기 실패
	public static final int TMS4E_DESTINATION_ALREADY_EXIST         = 4;   //대상파일이 이미 존재함
	public static final int TMS4E_DESTINATION_OPEN_FAIL             = 5;   //대상파일 열기 실패
	public static final int TMS4E_ALLOCATE_MEMORY_FAIL              = 6;   //메모리 할당 실패
	public static final int TMS4E_INVALID_MEDIASHELL4_EXTENSION     = 7;   //MS4 확장자가 아님
	public static final int TMS4E_INVALID_MEDIASHELL4_FORMAT        = 8;   //MS4 포맷이 아님
	public static final int TMS4E_INVALID_FILE_HANDLE               = 9;   //잘못된 대상파일 핸들
	public static final int TMS4E_STAT_FAIL                         = 10;  //파일 상태 얻기 실패
	public static final int TMS4E_INVALID_IMEI                      = 11;  //잘못된 IMEI
	public static final int TMS4E_INVALID_MAC_ADDRESS               = 12;  //잘못된 MAC ADDRESS
	public static final int TMS4E_INVALID_AUTH_URL                  = 13;  //인증 서버 URL이 NULL 값임
	public static final int TMS4E_INTERNET_ACCESS_FAIL             = 14;  //인터넷 액세스 실패
	public static final int TMS4E_GET_SYSTEM_INFO_FAIL             = 15;  //시스템 정보 획득 실패
	public static final int TMS4E_PERIOD_ERROR                      = 16;  //재생기간 오류, 유효 재생기간이 아님.
	public static final int TMS4E_POLICY_LIFE_TIME_EXPIRED          = 17;  //정책라이프 타임 만료
	public static final int TMS4E_POLICY_LIFE_COUNT_EXPIRED         = 18;  //정책라이프 카운트 만료
	public static final int TMS4E_PROGRAM_PERIOD_END                = 19;  //프로그램 사용기간이 지났음
	public static final int TMS4E_ALREADY_BIND_TO_MOBILE            = 20;  //이미 모바일기기에 바인딩 되었음
	public static final int TMS4E_TMS4WEBSERVER_INIT_FAIL           = 21;  //TMS4WebServer 모듈 초기화 실패
	public static final int TMS4E_DALVILIA_CERTIFICATION_FAIL        = 22;  //DALVILIA 인증 실패
	public static final int TMS4E_NO_BIND_TO_MOBILE                 = 23;  //아직 모바일기기에 바인딩되지 않았음
	public static final int TMS4E_FOOTER_OPEN_FAIL                  = 24;  //푸터 열기 실패
	public static final int TMS4E_FOOTER_READ_FAIL                  = 25;  //푸터 읽기 실패
	public static final int TMS4E_FOOTER_DCRYPT_FAIL                = 26;  //푸터 복호화 실패
	public static final int TMS4E_FILE_RENAME_FAIL                  = 27;  //파일 이름 변경 실패
	public static final int TMS4E_INVALID_CEK_IN_FOOTER             = 28;  //푸터에 있는 CEK가 마스터 키와 맞지 않음
	/**
	 * Codes jump from 28 to 35, and values 29 to 34 have no constant here.
	 */
	public static final int TMS4E_INVALID_CEK                       = 35;
	public static final int TMS4E_CEK_IS_NULL                       = 36;
	public static final int TMS4E_ERROR_INVALID_COMPANY_CODE        = 37;  //회사코드가 맞지 않음
	public static final int TMS4E_AUTH_ERROR                        = 38;  //인증 에러
	public static final int TMS4E_FOOTER_BUFFER_IS_NULL             = 39;

	public static final int GET_NTP_TIME_FAIL                       = 101; 
	public static final int TMS4E_INVALID_DEVICE_MODEL              = 102; 
	public static final int TMS4E_INVALID_SDCARD_SERIAL             = 103; 
	public static final int TMS4E_INVALID_OWN_PACKAGE_NAME          = 104; 
	
	public static final int TMS4E_AUTH_PARAM_IS_NULL				= 1001; // userID, CinemaId, IP Address는 Null 이면 안됩니다.
	
	/**
	 * The server-side auth codes run from 500 to 703, apart from the local range of 0 to 39.
	 */
	public static final int TMS4E_AUTH_SERVER_ERROR					= 500; // auth server error
	public static final int TMS4E_AUTH_DATABASE_ERROR				= 501; // database error
	public static final int TMS4E_AUTH_NUMBER_FORMAT_ERROR		    = 550; // number-format exception
	public static final int TMS4E_AUTH_NOT_FOUND_DATA				= 590; // 찾는 값이 없음
	public static final int TMS4E_AUTH_NOT_RESPONSE_DATA			= 591; // 응답 데이터가 없음.

	public static final int TMS4E_AUTH_NOT_FOUND_DATA_FROM_DB		= 600; // contents key를 DB에서 찾을 수 없음.
	
	/**
	 * The values 700 and 701 are also used by CUSTOMER_KEY_NULL and CUSTOMER_KEY_NOT_MAPPING, so a
	 * bare 700 or 701 has to be read against the call that returned it.
	 */
	public static final int TMS4E_AUTH_INVALID_USERID_CID			= 700; // UserID 나 CinemaID가 거래되지 않는 아이디이거나 서비스 중지
	public static final int TMS4E_AUTH_INVALID_USERID				= 701; // UserID가 거래되지 않는 아이디이거나 서비스 중지
	public static final int TMS4E_AUTH_INVALID_CID				    = 702; // CinemaID가 거래되지 않는 아이디이거나 서비스 중지
	public static final int TMS4E_AUTH_INVALID_ADMINID_OR_UUID  	= 703; // AdminID나 UUID가 거래되지 않는 아이디임
	
	
	/* DALVILIA MediaShell4 암호 알고리즘 ID (CIPHER ID) */
	public static final int TMS4_CIPHER_ID_AES                      = 1;
	/**
	 * These are the values for the nCipherId arguments below.
	 */
	public static final int TMS4_CIPHER_ID_ARIA                     = 12;

	/* DALVILIA MediaShell4 정책타입 */ 
	public static final int TMS4_POLICY_TYPE_NOT                    = 1; // 어떠한 정책도 없음
	/**
	 * Policy types use separate bits (1, 2, 4), so they can be combined with OR.
	 */
	public static final int TMS4_POLICY_TYPE_COUNT                  = 2; //  재생횟수제어
	public static final int TMS4_POLICY_TYPE_PERIOD                 = 4; //  재생기간제어

	/* DALVILIA MediaShell4 인증오류 코드 */
	public static final int CUSTOMER_KEY_NULL                       = 700; //  CustomerKey 를 입력하지 않음
	public static final int CUSTOMER_KEY_NOT_MAPPING                = 701; //  CustomerKey 값이 잘못됨
	
	/* DALVILIA MediaShell4 힌트 */
	public static final int TMS4_HINT_PREPACK                       = 0x00000001; //  프리팩 영상
	/**
	 * Each hint is a single bit and can be OR'd into nHint; for example, IMEI plus MAC gives 0x08
	 * | 0x10 = 0x18.
	 */
	public static final int TMS4_HINT_IMEI                          = 0x00000008; //  IMEI 바인딩 사용
	public static final int TMS4_HINT_MAC_ADDRESS                   = 0x00000010; //  MAC ADDRESS 바인딩 사용
	public static final int TMS4_HINT_EXTERNAL_STORAGE_SERIAL       = 0x00000040; //  외부 스토리지 바인딩 사용
	public static final int TMS4_HINT_DEVICE_SERIAL                 = 0x00000800; //  미디어서버의 시리얼 값 바인딩 사용
	public static final int TMS4_HINT_STREAMING                     = 0x00001000; //  스트리밍 패킷을 MS4 파일로 변환
	public static final int TMS4_HINT_ONLINE                        = 0x00010000; //  온라인 (재생할때마다 인터넷 인증필요)
	
	/* DALVILIA MediaShell4 정책 */
	public static final int TMS4_POLICY_MAC                         = (TMS4_HINT_MAC_ADDRESS|TMS4_POLICY_TYPE_NOT); //  MAC ADDRESS 바인딩 사용
	/**
	 * These presets OR binding hints with TMS4_POLICY_TYPE_NOT: MAC is 0x10 | 1 = 0x11, IMEI is
	 * 0x08 | 1 = 0x09, and MAC_IMEI is 0x19.
	 */
	public static final int TMS4_POLICY_IMEI                        = (TMS4_HINT_IMEI|TMS4_POLICY_TYPE_NOT); //  IMEI 바인딩 사용
	public static final int TMS4_POLICY_MAC_IMEI                    = (TMS4_HINT_MAC_ADDRESS|TMS4_HINT_IMEI|TMS4_POLICY_TYPE_NOT); //  IMEI, MAC ADDRESS 바인딩 사용

	/**
	 * A missing library is only logged here. The class still loads, and the first native call then
	 * throws UnsatisfiedLinkError.
	 */
	static
	{
		try
		{
			System.loadLibrary("TMS4Encrypt");
		}
		catch (UnsatisfiedLinkError ule) 
		{
			Log.e("TMS4Encrypt_JAVA", "Unsatisfied Link error: " + ule.toString());
		}

		TAG = "TMS4Encrypt";
	}

	/**
	 * The policy handle is written into the long[] argument and is later passed as a plain long to
	 * TMS4EOpenFile and TMS4EReadPolicyClose.
	 */
	public static native int TMS4EReadPolicy(String strSrcFilePath, String strImei, String strMacAddress, int nStandardTime, long[] pTmsePolicyInfo);

	public static native int TMS4EReadPolicyEx(String strSrcFilePath, String strImei, String strMacAddress, int nStandardTime, long[] pTmsePolicyInfo);
	public static native int TMS4EReadPolicyExEx(String strSrcFilePath,String sd_cid, long[] pTmsePolicyInfo);
	

	public static native int TMS4EReadPolicyClose(long pTmsePolicyInfo);	


	/**
	 * The file handle stored in __pMs4file is the long that ReadFile, SeekFile, TellFile and
	 * CloseFile take.
	 */
	public static native int TMS4EOpenFile(long __pTmse_PolicyInfo, long[] __pMs4file);


	public static native int TMS4EReadFile(byte[] __buf, int __size, long __ms4file);

	public static native int TMS4ECloseFile(long ms4file);

	public static native long TMS4ESeekFile(long __ms4file, long __offset, int __origin);

	public static native long TMS4ETellFile(long ms4file);

	public static native long TMS4EGetFileSize(long __pTmseFile);

	/**
	 * The context written into pctx is what EncryptContext uses and what CloseContext releases.
	 */
	public static native int TMS4ECreateContext(byte[] key, long size, long[] pctx);
	public static native int TMS4ECreateContextEx(byte[] key, long size, String __strImei, String __strAddress, long __hint, long[] pctx);

	public static native int TMS4ECloseContext(long pctx);

	public static native int TMS4EEncryptContext(byte[] buf, int size, long pctx, long pos);
	
	public static native int TMS4EFileEncrypt(String strSrcFile, int nCipherId, String strSellerId, String strUserId, String strUuid, String __strUrl, String strWatermarks, 
			int nHint, int nPolicyType, int nPolicyCount, int nServiceLevel);
	

	public static native int TMS4ERecrypt(String strSrcFilePath, int nCipherId, String strSellerId, String strUserId, String strUuid, String strWatermark, 
			String strCustomerKey, int nHint, int nPolicyType, int nPolicyCount, int nServiceLevel);

	public static native int TMS4ERecryptEx(String strSrcFilePath, int nCipherId, String strSellerId, String strUserId, String strUuid, String strWatermark, 
			String strCustomerKey, String imei, String mac_address, String sellerContentId, int nHint, int nPolicyType, int nPolicyCount, int nServiceLevel, int nCipherKeyLength);

	public static native int TMS4EPolicyRecrypt(String strSrcMS4FilePath, String strImei, String strMacAddress, int nPolicyType, 
			boolean bIsCount, int nMaxPlayNumber, boolean bIsPeriod, int nPlayPeriodInDays, int nStandardTime);


	public static native long TMS4EGetResumeFileSize(String strFileName);

	/**
	 * The handle from CreateFile is used by WriteFile and MakeFooter and is released with
	 * TMS4ECloseHandle.
	 */
	public static native int TMS4ECreateFile(String strNewFileName, long[] pctx);

	public static native int TMS4EWriteFile(byte[] buf, int size, long pctx);
	
	@Deprecated
	public static native long TMS4ECheckPosWriteFile(byte[] buf, int size, int __pos[], long pctx);
	
	@Deprecated
	public static native int TMS4ECheckKeyWriteFile(byte[] buf, int size, long pctx);

	public static native int TMS4EMakeFooter(long pctx, int nCipherId, String strSellerId, String strUserId,
			String strUuid, String strWatermark, String strCustomerKey, int nHint, int nPolicyType, int nCount, int nPeriod);


	public static native int TMS4ECloseHandle(long pctx);


	public static native int TMS4EGetRemainingTime(String strSrcFilePath, int nPolicyType, String strImei, String strMacAddress, int nStandardTime);

	public static native int TMS4ESetCEK(long mapAddress, long[] parameterCEK, String hashText);
   
	public static native int TMS4EGetEndTime(long pOpenResult);

	public static native String TMS4EGetUrl(long parameterMapAddress);


	public static native String TMS4EGetWatermark(long parameterMapAddress);


	public static native String TMS4EGetUserId(long parameterMapAddress);


	public static native String TMS4EGetUuid(long parameterMapAddress);


	public static native String TMS4EGetSellerId(long parameterMapAddress);


	public static native String TMS4EGetSellerContentId(long parameterMapAddress);


	public static native int TMS4EGetHint(long parameterMapAddress);


	public static native int TMS4EGetCompanyCode(long parameterMapAddress);


	public static native int TMS4EGetPolicyCount(long parameterMapAddress);

	public static native int TMS4EGetPolicyType(long parameterMapAddress);

	public static native int TMS4EGetServiceLevel(long parameterMapAddress);

	public static native int TMS4EInitInstance(String ownPackageName);

}

/*
 * Declares the HTTP endpoints of the user backend as a Retrofit interface, from which a Retrofit
 * instance builds the client. Every method returns an unexecuted Call<ResponseBody>, so nothing is
 * sent until the caller runs execute or enqueue, and the caller parses the raw body. Authenticated
 * calls take the Authorization value as a parameter on each call rather than from shared state.
 * Password recovery, public config, public app and onboarding calls send no Authorization header,
 * and the tenant list sends an X-Api-Key header instead. Paths start with a slash, so Retrofit
 * resolves them from the host root of the base URL and drops any path the base URL has.
 */
package co.pritavio.androidcore;

import co.pritavio.androidcore.model.user.AnalyticsBody;
import co.pritavio.androidcore.model.user.ChangePasswordRequest;
import co.pritavio.androidcore.model.user.ChangeSettingsRequest;
import co.pritavio.androidcore.model.user.CompleteOnboardingRequest;
import co.pritavio.androidcore.model.user.ForgotPasswordRequest;
import co.pritavio.androidcore.model.user.LogoutRequest;
import co.pritavio.androidcore.model.user.ResetPasswordRequest;
import co.pritavio.androidcore.model.user.SendMFARequest;
import co.pritavio.androidcore.model.user.SendPushTokenRequest;
import co.pritavio.androidcore.model.user.TokenRequest;
import co.pritavio.androidcore.model.user.UpdateCommprefsRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserService {
	/**
	 * The token request sends the Authorization value and the tenant id as headers along with the
	 * body; sendMFA, validateCredentials and updateCommprefs use the same header pair.
	 */
	@Headers("Content-Type: multipart/form-data; charset=utf-8;")
	@POST("/v2/auth/user/token")
	Call<ResponseBody> getToken(@Header("Authorization") String auth, @Header("X-Tenant-Id") String tenantId,
	                          @Body TokenRequest tokenRequest);

	@GET("/v1/user/current")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> getUser(@Header("Authorization") String auth);

	@GET("/v1/user/app")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> getApplication(@Header("Authorization") String auth);

	/**
	 * Pages the inbox with limit and offset; for example, limit 20 with offset 40 asks for the
	 * third page of 20. Retrofit leaves a null hash or locale out of the query string, while the
	 * int parameters are always sent.
	 */
	@GET("/v1/user/inbox")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> getInbox(@Header("Authorization") String auth, @Query("hash") String hash,
	                          @Query("limit") int limit, @Query("offset") int offset, @Query("locale") String locale);

	@GET("/v1/user/content/pages/{pageID}")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> getPage(@Header("Authorization") String auth, @Path("pageID") String pageID);

	/**
	 * app_id is an Integer, so a caller can pass null and Retrofit leaves it out of the query,
	 * unlike the int paging parameters of getInbox.
	 */
	@GET("/v2/user/public/config")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> getConfig(@Query("tenant_id") String tenant,
	                           @Query("namespace") String namespace, @Query("app_id") Integer app_id);

	@POST("/v1/auth/user/forgot")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> forgotPassword(@Body ForgotPasswordRequest forgotPasswordRequest);

	@POST("/v1/auth/user/reset")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> resetPassword(@Body ResetPasswordRequest resetPasswordRequest);

	@GET("/v1/user/tenants")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> getTenants(@Header("X-Api-Key") String apiKey);

	@GET("/v1/user/public/app")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> getPublicApplication(@Query("tenant_id") String tenant, @Query("locale") String locale);

	@POST("/v1/user/current/reset_password")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> changePassword(@Header("Authorization") String auth, @Body ChangePasswordRequest changePasswordRequest);

	/**
	 * The read state travels as a query parameter rendered as true or false, and the PUT carries
	 * no body.
	 */
	@Headers("Content-Type: application/json")
	@PUT("/v1/user/inbox/{messageID}")
	Call<ResponseBody> setMessageRead(@Header("Authorization") String auth, @Path("messageID") String messageID,
	                                  @Query("read_status") boolean isRead);

	@GET("/v1/user/sso")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> getSSOs(@Header("Authorization") String auth);

	/**
	 * redirect_url goes as a query value, so Retrofit URL-encodes it.
	 */
	@GET("/v1/user/sso/{ssoID}/login")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> ssoLogin(@Header("Authorization") String auth, @Path("ssoID") String ssoID,
	                          @Query("redirect_url") String redirectUrl);


	@Headers("Content-Type: application/json")
	@PUT("/v1/user/current/settings")
	Call<ResponseBody> changeSettings(@Header("Authorization") String auth, @Body ChangeSettingsRequest request);

	@Headers("Content-Type: application/json")
	@POST("/v1/user/messaging/register/gcm")
	Call<ResponseBody> registerGcmToken(@Header("Authorization") String auth, @Body SendPushTokenRequest sendPushTokenRequest);

	@Headers("Content-Type: application/json")
	@POST("/v1/user/analytics/event")
	Call<ResponseBody> sendAnalyticEvent(@Header("Authorization") String auth, @Body AnalyticsBody analyticsBody);

	/**
	 * The literal segment all has the same path shape as deleteMessage, so deleteMessage with the
	 * id all would build this same request.
	 */
	@DELETE("/v1/user/inbox/all")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> deleteAllMessages(@Header("Authorization") String auth);

	@DELETE("/v1/user/inbox/{messageID}")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> deleteMessage(@Header("Authorization") String auth, @Path("messageID") String messageID);


	@Headers("Content-Type: application/json")
	@POST("/v1/user/current/logout")
	Call<ResponseBody> logout(@Header("Authorization") String auth, @Body LogoutRequest logoutRequest);

	@Headers("Content-Type: multipart/form-data; charset=utf-8;")
	@POST("/v1/auth/user/mfa/send")
	Call<ResponseBody> sendMFA(@Header("Authorization") String auth, @Header("X-Tenant-Id") String tenantId, @Body SendMFARequest sendMFARequest);

	@Headers("Content-Type: multipart/form-data; charset=utf-8;")
	@POST("/v2/auth/user/validate")
	Call<ResponseBody> validateCredentials(@Header("Authorization") String auth, @Header("X-Tenant-Id") String tenantId);

	@PUT("/v2/auth/user/commprefs")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> updateCommprefs(@Header("Authorization") String auth, @Header("X-Tenant-Id") String tenantId, @Body UpdateCommprefsRequest request);

	/**
	 * Looks a user up by last name, date of birth and employee id without any auth header;
	 * reonboard is sent as true or false.
	 */
	@GET("/v1/user/onboarding/anonymous/lookup")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> lookupAnonymousUser(@Query("tenant") String tenantId,
											 @Query("last_name") String lastName,
											 @Query("date_of_birth") String dateOfBirth,
											 @Query("employee_id") String employeeId,
											 @Query("reonboard") boolean isReonboarding);

	/**
	 * The onboarding code is a path segment, which Retrofit URL-encodes; completeOnboarding posts
	 * under the same code's path.
	 */
	@GET("/v1/user/onboarding/{onboardingCode}")
	@Headers("Content-Type: application/json")
	Call<ResponseBody> getOnboardingInfo(@Path("onboardingCode") String onboardingCode,
										   @Query("tenant") String tenantId,
										   @Query("reonboard") boolean isReonboarding);

	@Headers("Content-Type: application/json")
	@POST("/v1/user/onboarding/{onboardingCode}/onboard")
	Call<ResponseBody> completeOnboarding(@Path("onboardingCode") String onboardingCode,
											@Body CompleteOnboardingRequest completeOnboardingRequest);
}

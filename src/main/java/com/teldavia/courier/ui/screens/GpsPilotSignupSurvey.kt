/*
 * Loads the signup survey with the given access token and returns the API result unchanged.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.business.SignupSurvey

internal suspend fun gpsPilotSignupSurvey(api: HttpOperationsApi, access: String): SignupSurvey = api.signupSurvey(access)

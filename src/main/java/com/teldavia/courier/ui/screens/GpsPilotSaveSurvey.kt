package com.teldavia.courier.ui.screens

import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.business.SignupSurvey

/**
 * The argument order differs from saveSignupSurvey, which takes the access token first.
 */
internal suspend fun gpsPilotSaveSurvey(surveyApi: HttpOperationsApi, survey: SignupSurvey, access: String): SignupSurvey = surveyApi.saveSignupSurvey(access, survey)

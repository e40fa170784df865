package com.teldavia.courier.ui.screens

import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.business.SignupSurvey

/**
 * The argument order differs from saveSignupSurvey, which takes accountId first.
 */
internal suspend fun gpsPilotSaveSurvey(surveyApi: HttpOperationsApi, survey: SignupSurvey, accountId: String): SignupSurvey = surveyApi.saveSignupSurvey(accountId, survey)

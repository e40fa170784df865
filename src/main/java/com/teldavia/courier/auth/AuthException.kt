/*
 * Carries an AuthProblem and uses the constant's name as its exception message.
 */
package com.teldavia.courier.auth

class AuthException(val problem: AuthProblem) : Exception(problem.name)

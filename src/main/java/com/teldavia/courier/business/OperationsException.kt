package com.teldavia.courier.business

/** Carries a problem; the message is only the problem's name. */
class OperationsException(val problem: OperationsProblem) : Exception(problem.name)

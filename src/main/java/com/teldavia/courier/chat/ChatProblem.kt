/*
 * Five named problem kinds: Network, Unavailable, Denied, Invalid and Storage.
 */
package com.teldavia.courier.chat

enum class ChatProblem {
    Network,
    Unavailable,
    Denied,
    Invalid,
    Storage,
}

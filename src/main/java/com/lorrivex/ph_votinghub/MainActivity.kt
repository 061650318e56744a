/*
 * An activity with no members of its own; logging out from VoteActivity's drawer opens it.
 */
package com.lorrivex.ph_votinghub

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()

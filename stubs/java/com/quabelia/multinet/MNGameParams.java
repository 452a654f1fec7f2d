package com.quabelia.multinet;

/** Stand-in for the QuabeLia SDK's game start parameters. */
public class MNGameParams {
}

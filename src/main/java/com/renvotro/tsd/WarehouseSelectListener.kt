package com.renvotro.tsd

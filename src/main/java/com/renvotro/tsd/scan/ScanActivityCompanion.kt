package com.renvotro.tsd.scan

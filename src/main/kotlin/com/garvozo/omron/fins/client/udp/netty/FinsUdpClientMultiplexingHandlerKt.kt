package com.garvozo.omron.fins.client.udp.netty

package jp.ixveno.app

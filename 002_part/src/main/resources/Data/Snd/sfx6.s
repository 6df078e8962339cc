#!AMR

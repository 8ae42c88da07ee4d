#!/bin/sh
# sets up the export server
echo "installing"

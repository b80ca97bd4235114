#!/bin/bash
# Builds what Maven can't: fetches the AARs that pom.xml's <aars> names (given as $1), puts their
# classes into target/classes, links every resource with Debian's aapt and compiles the R classes.
set -e
t=target/aars
mkdir -p $t target/gen target/classes/com/android/tools
if [ ! -f $t/done ]; then
    {
        echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
        for i in $1; do
            IFS=: read g names v <<< "$i"
            for a in ${names//,/ }; do
                echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
            done
        done
        echo '</dependencies></project>'
    } > $t/pom.xml
    mvn -q -f $t/pom.xml dependency:copy-dependencies -DoutputDirectory=.
    touch $t/done
fi
res=() packages=
for f in $t/*.aar; do
    d=${f%.aar}
    if [ ! -d $d ]; then
        unzip -qo $f -d $d
        for j in $d/classes.jar $d/libs/*.jar; do
            [ ! -f $j ] || unzip -qo $j -d target/classes
        done
    fi
    [ -z "$(ls $d/res 2>/dev/null)" ] || res+=(-S $d/res)
    [ ! -s $d/R.txt ] || packages+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
# Two forms that aapt 10 rejects: <id name=".."/>, and core's android:lStar (API 31) in a styleable.
sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' $t/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay --no-crunch -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -J target/gen -F target/app.ap_ \
    --extra-packages ${packages#:}
javac -nowarn -d target/classes $(find target/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=github.leavesczy.matisse\n' \
    $PWD/target/app.ap_ $PWD/src/main/AndroidManifest.xml > target/classes/com/android/tools/test_config.properties

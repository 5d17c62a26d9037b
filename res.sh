# Run by Maven (generate-sources). Fetches the AARs without their dependencies (their POMs name
# AARs as jars), puts their classes into target/classes, and links the app's and the AARs'
# resources with aapt2 into target/app.ap_ (read by Robolectric) and R classes.
set -e
t=target
# android-all 14 only for its resources: aapt2 can't read 15's, and Debian's framework-res.apk is too old
for a in org.robolectric:android-all:14-robolectric-10818077:jar androidx.core:core:1.13.0:aar \
  androidx.activity:activity:1.8.0:aar androidx.fragment:fragment:1.5.4:aar androidx.savedstate:savedstate:1.2.1:aar \
  androidx.lifecycle:lifecycle-viewmodel:2.6.1:aar androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1:aar \
  androidx.lifecycle:lifecycle-runtime:2.6.2:aar androidx.arch.core:core-runtime:2.2.0:aar \
  com.google.android.material:material:1.12.0:aar androidx.appcompat:appcompat:1.7.0:aar \
  androidx.appcompat:appcompat-resources:1.7.0:aar androidx.cardview:cardview:1.0.0:aar \
  androidx.drawerlayout:drawerlayout:1.1.1:aar androidx.coordinatorlayout:coordinatorlayout:1.1.0:aar \
  androidx.constraintlayout:constraintlayout:2.0.1:aar androidx.vectordrawable:vectordrawable:1.1.0:aar \
  androidx.emoji2:emoji2:1.3.0:aar androidx.emoji2:emoji2-views-helper:1.2.0:aar \
  androidx.interpolator:interpolator:1.0.0:aar androidx.transition:transition:1.5.0:aar \
  androidx.customview:customview:1.1.0:aar androidx.test:monitor:1.8.0:aar; do
  IFS=: read g n v p <<< $a
  [ -f $t/aars/$n-$v.$p ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=$a -DoutputDirectory=$t/aars
done
rm -rf $t/aar $t/flat $t/gen && mkdir -p $t/aar $t/flat $t/gen $t/classes
res= pkgs=
for f in $t/aars/*.aar; do
  n=$(basename $f .aar) d=$t/aar/$n
  unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ ! -s $d/R.txt ] || pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] || continue
  # aapt2 of Android 10 knows no <macro>: put each macro's text where it is used
  grep -rh '<macro ' $d/res | sed 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\([<"]\\)#\2\\1#g|' > $t/macros.sed
  [ ! -s $t/macros.sed ] || find $d/res -name '*.xml' -exec sed -i -f $t/macros.sed -e '/<macro /d' {} +
  aapt2 compile --dir $d/res -o $t/flat/$n.zip
  res="$res -R $t/flat/$n.zip"
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -I $t/aars/android-all-14-robolectric-10818077.jar --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay $res -R $t/flat/app.zip --extra-packages ${pkgs#:} --java $t/gen -o $t/app.ap_
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')

// SkinBeautifyFilter's fragment shader (GLSL ES 2.0). Smooths skin: each pixel is mixed with the
// average of its neighbours, a step of singleStepOffset away, each weighted by how close its
// colour is to the pixel's, so edges stay sharp. params.x and params.y are how much of the pixel
// is kept in dark and in bright areas (1.0 keeps it whole), params.z the colour distance past
// which a neighbour no longer counts and params.w the weight of the diagonal neighbours.
// brightness is added to the result.
precision mediump float;

varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform vec2 singleStepOffset;
uniform vec4 params;
uniform float brightness;

vec4 neighbour(vec3 centre, vec2 offset, float weight) {
    vec3 colour = texture2D(inputImageTexture, textureCoordinate + offset * singleStepOffset).rgb;
    float w = weight * max(0.0, 1.0 - distance(colour, centre) / params.z);
    return vec4(colour * w, w);
}

void main() {
    vec3 centre = texture2D(inputImageTexture, textureCoordinate).rgb;
    vec4 sum = vec4(centre, 1.0);
    sum += neighbour(centre, vec2(-1.0, 0.0), 1.0);
    sum += neighbour(centre, vec2(1.0, 0.0), 1.0);
    sum += neighbour(centre, vec2(0.0, -1.0), 1.0);
    sum += neighbour(centre, vec2(0.0, 1.0), 1.0);
    sum += neighbour(centre, vec2(-1.0, -1.0), params.w);
    sum += neighbour(centre, vec2(1.0, -1.0), params.w);
    sum += neighbour(centre, vec2(-1.0, 1.0), params.w);
    sum += neighbour(centre, vec2(1.0, 1.0), params.w);
    vec3 smoothed = sum.rgb / sum.a;

    float luminance = dot(centre, vec3(0.299, 0.587, 0.114));
    vec3 colour = mix(smoothed, centre, mix(params.x, params.y, luminance));
    gl_FragColor = vec4(clamp(colour + brightness, 0.0, 1.0), 1.0);
}
